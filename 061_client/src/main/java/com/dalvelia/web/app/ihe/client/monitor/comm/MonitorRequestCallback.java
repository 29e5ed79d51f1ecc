/*
 * Turns an HTTP result into calls on an IMonitorResponseHander. Status 200 has its body parsed
 * strictly as a JSON object and handed to handleSuccess. Statuses 401 and 403 map to NotAllowed,
 * and any other status maps to ServerError. A transport failure maps to NotAvailable. handleAlways
 * follows in every path, which is what lets MonitorPolling send its next poll.
 */
package com.dalvelia.web.app.ihe.client.monitor.comm;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class MonitorRequestCallback implements RequestCallback {

	protected IMonitorResponseHander han;

	public MonitorRequestCallback(IMonitorResponseHander han) {
		this.han = han;
	}

	@Override
	public void onResponseReceived(Request request, Response response) {
		try {
			if (response.getStatusCode() == 200) {
				// Strict parsing throws on malformed JSON; the finally block below still runs
				// handleAlways.
				JSONObject resp = JSONParser.parseStrict(response.getText()).isObject();
				han.handleSuccess(resp);

			} else if (response.getStatusCode() == 403 || response.getStatusCode() == 401) {
				ConsoleLog.log(Level.SEVERE, "Request not allowed: ");
				han.handleError(IMonitorResponseHander.Status.NotAllowed);

			} else {
				ConsoleLog.log(Level.SEVERE, "Request invalid: " + response.getStatusCode());
				han.handleError(IMonitorResponseHander.Status.ServerError);
			}

		} finally {
			// Runs even if parsing or the handler throws, so the poller's in-progress flag is
			// always released.
			han.handleAlways();
		}
	}

	@Override
	public void onError(Request request, Throwable exception) {
		ConsoleLog.log(Level.SEVERE, "Request error: " + exception.toString());
		han.handleError(IMonitorResponseHander.Status.NotAvailable);
		// It is called after handleError here without a finally, so an exception thrown by
		// handleError would skip it.
		han.handleAlways();
	}

}
