/*
 * Uploads a file in slices of at most one mebibyte, one POST at a time. triggerLoad reads the next
 * slice, onLoadEnd posts it, and each reply calls triggerLoad again until the whole file is sent.
 * The final reply then goes to the callback. currentPos, the read offset, drives both the chunk
 * numbers and the end test.
 */
package com.dalvelia.web.app.uploader.client.upload.worker;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Random;
import com.google.gwt.user.client.Window;

import org.vectomatic.file.Blob;
import org.vectomatic.file.File;
import org.vectomatic.file.FileReader;
import org.vectomatic.file.events.LoadEndEvent;
import org.vectomatic.file.events.LoadEndHandler;

public class ChunkedLoadHandler implements LoadEndHandler, RequestCallback {
	public static final long MaxBytes = 1024 * 1024;
	
	protected FileReader reader;
	protected RequestCallback callback;
	protected ChunkedLoadFinishedHandler finish;
	protected String postUrl;
	protected File file;
	protected String uid;
	protected long fileSize;
	
	protected long currentPos = 0;
	
	public ChunkedLoadHandler(String url, File file, String uid, RequestCallback callback, ChunkedLoadFinishedHandler finish) {
		this.reader = new FileReader();
		this.callback = callback;
		this.finish = finish;
		this.file = file;
		this.fileSize = file.getSize();
		// Stored ready to append as "&id=..."; empty means there is no id yet, and the first reply
		// fills it in.
		this.uid = uid == null || uid.isEmpty() ? "" : "&id=" + uid;
		// The time and random token are fixed for each handler, so all chunks of one file share
		// them.
		this.postUrl = url + "?fn=" + URL.encodeQueryString(file.getName()) + "&tp=" + System.currentTimeMillis() + "-" + Random.nextInt();
				
		reader.addLoadEndHandler(this);
	}
	
	public void triggerLoad() {
		long toRead = Math.min(file.getSize() - currentPos, MaxBytes);
		Blob b = file.slice(currentPos, currentPos + toRead);
		currentPos += toRead;
		
		reader.readAsBinaryString(b);
	}
	
	@Override
	public void onLoadEnd(LoadEndEvent event) {
		try {
			String content = reader.getStringResult();
			
			// the last chunk is marked with -1
			int chunk = (int) (currentPos == fileSize ? -1 : (currentPos - 1) / MaxBytes);
			// Chunks count from 0: for a 2,621,440-byte file the reads end at 1,048,576, 2,097,152
			// and 2,621,440, giving chunks 0, 1 and -1.
			RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, postUrl + uid + "&chunk=" + chunk);
			builder.sendRequest(content, this);
						
			// This holds only after the first slice, so the item leaves the local display once its
			// first chunk is sent.
			if(currentPos == MaxBytes) {
				finish.finishedLoading();
			}
		} catch (RequestException re) {
			Window.alert("exp");
		}
	}

	@Override
	public void onResponseReceived(Request req, Response resp) {
		if("".equals(uid)) {
			JSONValue val = JSONParser.parseStrict(resp.getText());
			JSONObject respObj = val.isObject();
			
			uid = "&id=" + respObj.get("id").isString().stringValue();
		}
		
		// The callback also runs after the first slice's reply, and again after the last one.
		if(currentPos == MaxBytes) {
			callback.onResponseReceived(req, resp);
		}
		
		if(currentPos == fileSize) {
			callback.onResponseReceived(req, resp);
		} else {
			triggerLoad();
		}
	}

	@Override
	public void onError(Request req, Throwable e) {
		callback.onError(req, e);
	}
}
