package com.dalvelia.web.lib.shared.client.comm;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

/**
 * A request callback for requests whose answer is not needed; a failure is only logged.
 */
public class VoidCallback implements RequestCallback {

	@Override
	public void onResponseReceived(Request request, Response response) {
	}

	@Override
	public void onError(Request request, Throwable exception) {
		ConsoleLog.log(Level.WARNING, "Request failed: " + exception.getMessage());
	}
}
