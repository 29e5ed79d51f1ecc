package com.dalvelia.web.lib.files.client.internal;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.dalvelia.web.lib.files.client.IEnableable;
import com.dalvelia.web.lib.files.client.ISessionSource;
import com.dalvelia.web.lib.files.client.IUploadProgress;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.lib.shared.client.security.Security;

import org.vectomatic.file.File;
import org.vectomatic.file.FileList;
import org.vectomatic.file.FileReader;
import org.vectomatic.file.events.LoadEndEvent;
import org.vectomatic.file.events.LoadEndHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Posts files one after the other to the session source's URL ("?fn=name&amp;id=code", the file's
 * bytes as binary string); the answer {"id":code,"sers":[...]} gives the code of a new upload
 * session and the series the file went into.
 */
public class Uploader implements LoadEndHandler, RequestCallback {

	protected ISessionSource source;
	protected IUploadProgress progress;
	protected IEnableable show;
	protected List<File> queue = new ArrayList<File>();
	protected FileReader reader = new FileReader();
	protected File current;

	public Uploader(ISessionSource source, IUploadProgress progress, IEnableable show) {
		this.source = source;
		this.progress = progress;
		this.show = show;
		reader.addLoadEndHandler(this);
	}

	public void upload(FileList files) {
		for (int i = 0; i < files.getLength(); i++) {
			File file = files.getItem(i);
			progress.addFileToUpload(file.getSize());
			queue.add(file);
		}
		if (current == null)
			next();
	}

	protected void next() {
		if (queue.isEmpty()) {
			current = null;
			show.setEnabled(source.getCode() != null);
			return;
		}
		current = queue.remove(0);
		reader.readAsBinaryString(current);
	}

	@Override
	public void onLoadEnd(LoadEndEvent event) {
		String url = source.getSingleUrl() + "?fn=" + URL.encodeQueryString(current.getName()) + source.getQueryParam("&");
		RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, url);
		Security.applySec(builder);
		try {
			builder.sendRequest(reader.getStringResult(), this);
		} catch (RequestException e) {
			onError(null, e);
		}
	}

	@Override
	public void onResponseReceived(Request request, Response response) {
		JSONArray sers = new JSONArray();
		if (response.getStatusCode() == Response.SC_OK) {
			JSONObject resp = JSONParser.parseStrict(response.getText()).isObject();
			if (source.getCode() == null && resp.containsKey("id"))
				source.setCode(resp.get("id").isString().stringValue());
			if (resp.containsKey("sers"))
				sers = resp.get("sers").isArray();
			progress.updateProgress(1, current.getSize());
		} else
			ConsoleLog.log(Level.SEVERE, "Upload of " + current.getName() + " failed: " + response.getStatusCode());
		done(sers);
	}

	@Override
	public void onError(Request request, Throwable exception) {
		ConsoleLog.log(Level.SEVERE, "Upload of " + current.getName() + " failed: " + exception.getMessage());
		done(new JSONArray());
	}

	protected void done(JSONArray sers) {
		progress.updateValues(sers);
		progress.itemUploaded(queue.size());
		next();
	}
}
