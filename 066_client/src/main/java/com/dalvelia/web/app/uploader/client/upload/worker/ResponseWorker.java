/*
 * The base upload worker: triggerPush takes the next file from getNextFile and sends it to the url
 * with this worker as the request callback. Files over one mebibyte go through ChunkedLoadHandler,
 * and smaller ones are sent whole. A reply carrying a sers array updates the server display and
 * reports the upload finished. Subclasses decide which files to hand out and how to react to
 * replies; the base class hands out none.
 */
package com.dalvelia.web.app.uploader.client.upload.worker;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.uploader.client.upload.SubmitFinishedHandler;
import com.dalvelia.web.app.uploader.client.upload.local.LocalItem;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;

import org.vectomatic.file.File;
import org.vectomatic.file.FileReader;
import org.vectomatic.file.events.LoadEndEvent;
import org.vectomatic.file.events.LoadEndHandler;

public class ResponseWorker implements RequestCallback {
	protected String url;
	protected ICodeSource uidField;
	protected IUploadItemsSource localDisplay;
	protected IServerItemsRepresentation svDisp;
	protected SubmitFinishedHandler fiHan;
	
	public ResponseWorker(
			String url, ICodeSource uidField, IUploadItemsSource localDisplay,
			IServerItemsRepresentation svDisp, SubmitFinishedHandler fiHan
	) {
		this.url = url;
		this.uidField = uidField;
		this.localDisplay = localDisplay;
		this.svDisp = svDisp;
		this.fiHan = fiHan;
	}
	
	public void triggerPush() {
		final LocalItem li = getNextFile();
		if(li == null) {
			return;
		}
		
		final File f = li.getFile();
		// A file of exactly one mebibyte still goes in a single request; only larger files are
		// chunked.
		if(f.getSize() > ChunkedLoadHandler.MaxBytes) {
			ChunkedLoadFinishedHandler finHan = new ChunkedLoadFinishedHandler(localDisplay, li);
			new ChunkedLoadHandler(url, f, getUid(), this, finHan).triggerLoad();
		} else {
			final ResponseWorker me = this;
			final FileReader reader = new FileReader();
			reader.addLoadEndHandler(new LoadEndHandler() {
				@Override
				public void onLoadEnd(LoadEndEvent event) {
					try {
						String content = reader.getStringResult();
						
						// The uid is read at send time, so an id set by an earlier reply is picked
						// up.
						String uid = getUid();
						RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, 
							url + "?fn=" + URL.encodeQueryString(f.getName()) +
							(uid == null || uid.isEmpty() ? "" : ("&id=" + uid))
						);
						builder.sendRequest(content, me);
						
						// The item leaves the local display as soon as the request is sent, not
						// when the reply arrives.
						localDisplay.removeLocalItem(li);
					} catch (RequestException re) {
						Window.alert("exp");
					}
				}
			});
			
			// The whole file is read into memory as one binary string.
			reader.readAsBinaryString(f);
		}
	}
	
	public LocalItem getNextFile() {
		return null;
	}
	
	public String getUid() {
		return uidField.getCode();
	}
	
	protected void handleSuccess(JSONObject response) {
		// Without sers, the reply neither updates the series nor reports completion.
		if(!response.containsKey("sers")) {
			return;
		}
		
		JSONArray sers = response.get("sers").isArray();
		for(int i = 0; i < sers.size(); i++) {
			svDisp.updateValues(sers.get(i).isObject());
		}
		
		fiHan.uploadFinished();
	}
	
	@Override
	public void onResponseReceived(Request req, Response resp) {
		// no-op; subclasses override as needed
	}
	
	@Override
	public void onError(Request req, Throwable e) {
		// Keep the chain going with this worker's remaining files; subclasses override as needed
		triggerPush();
		// Completion is reported after the next push has started.
		fiHan.uploadFinished();
	}
}
