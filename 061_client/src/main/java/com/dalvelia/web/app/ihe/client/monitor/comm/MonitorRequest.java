/*
 * Issues a GET request to the relative path cmd/monitor with no body, after Security.applySec
 * prepares the builder. For example, call("poll", "latestTraceId=5&pendingIds=", cb) requests
 * "cmd/monitor?cmd=poll&latestTraceId=5&pendingIds=". A RequestException from sending reaches the
 * caller.
 */
package com.dalvelia.web.app.ihe.client.monitor.comm;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.dalvelia.web.lib.shared.client.security.Security;

public class MonitorRequest {

	public static void call(String cmd, String queryString, RequestCallback callback)
			throws RequestException {
		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, "cmd/monitor?cmd=" + cmd + "&" + queryString);
		Security.applySec(builder);
		builder.sendRequest(null, callback);
	}

}
