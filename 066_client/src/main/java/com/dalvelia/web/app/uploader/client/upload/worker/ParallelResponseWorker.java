/*
 * Uploads its share of the files one after another. Each reply is parsed as JSON and passed to
 * handleSuccess, then the next push follows. The worker therefore keeps a single request in flight
 * until its list is used up.
 */
package com.dalvelia.web.app.uploader.client.upload.worker;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.app.uploader.client.upload.SubmitFinishedHandler;
import com.dalvelia.web.app.uploader.client.upload.local.LocalItem;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;

import java.util.List;

public class ParallelResponseWorker extends ResponseWorker {
	protected List<LocalItem> files;
	protected int currentIdx;
	
	public ParallelResponseWorker (
			String url, ICodeSource uidField, IUploadItemsSource localDisplay,
			IServerItemsRepresentation svDisp, SubmitFinishedHandler fiHan,
			List<LocalItem> files
	) {
		super(url, uidField, localDisplay, svDisp, fiHan);
		
		this.files = files;
	}

	@Override
	public LocalItem getNextFile() {
		// currentIdx starts at 0 and only grows, and returning null past the end stops the chain.
		if(currentIdx >= files.size()) {
			return null;
		}
		
		LocalItem ret = files.get(currentIdx);
		currentIdx++;
		return ret;
	}

	@Override
	public void onResponseReceived(Request req, Response resp) {
		JSONValue val = JSONParser.parseStrict(resp.getText());
		JSONObject respObj = val.isObject();

		handleSuccess(respObj);
		
		triggerPush();
	}
}
