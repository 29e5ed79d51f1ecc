/*
 * Contract for monitor responses: success receives the parsed object, error receives a Status, and
 * handleAlways follows either.
 */
package com.dalvelia.web.app.ihe.client.monitor.comm;

import com.google.gwt.json.client.JSONObject;

public interface IMonitorResponseHander {

	public enum Status {
		Ok,
		NotAllowed,
		ServerError,
		NotAvailable
	}

	public void handleSuccess(JSONObject resp);

	public void handleError(Status type);

	public void handleAlways();

}
