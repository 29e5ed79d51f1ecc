/*
 * Uploads one file on its own and takes the upload id from the server's reply. It stores that id
 * in the code field and only then starts every parallel worker, so their requests carry the id.
 */
package com.dalvelia.web.app.uploader.client.upload.worker;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.uploader.client.upload.SubmitFinishedHandler;
import com.dalvelia.web.app.uploader.client.upload.local.LocalItem;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;

import java.util.List;

public class BlockingResponseWorker extends ResponseWorker {
	protected LocalItem first;
	protected List<? extends ResponseWorker> parallel;
	
	public BlockingResponseWorker (
			String url, ICodeSource uidField, IUploadItemsSource localDisplay,
			IServerItemsRepresentation svDisp, SubmitFinishedHandler fiHan,
			LocalItem first, List<? extends ResponseWorker> parallel
	) {
		super(url, uidField, localDisplay, svDisp, fiHan);
		
		this.first = first;
		this.parallel = parallel;
	}

	@Override
	public LocalItem getNextFile() {
		// Hands out the file once; later calls return null, which ends triggerPush.
		LocalItem ret = first;
		first = null;
		return ret;
	}

	@Override
	public void onResponseReceived(Request req, Response resp) {
		JSONValue val = JSONParser.parseStrict(resp.getText());
		JSONObject respObj = val.isObject();
		// The reply must be a JSON object with a string id, which becomes the uid that later
		// requests append.
		uidField.setCode(respObj.get("id").isString().stringValue());
		
		handleSuccess(respObj);
		
		for(int i = 0; i < parallel.size(); i++) {
			parallel.get(i).triggerPush();
		}
	}
	
	@Override
	public void onError(Request req, Throwable e) {
		// On failure the parallel workers are never triggered, so no further files are sent.
		Window.alert("An error occured! (1)");
	}
}
