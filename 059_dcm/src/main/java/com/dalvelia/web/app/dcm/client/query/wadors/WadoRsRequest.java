/*
 * Sends GET requests for instance metadata, either through the proxy endpoint for a given WADO-RS
 * URL or along a path built from AET and study, series and instance UIDs.
 */
package com.dalvelia.web.app.dcm.client.query.wadors;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.dcm.client.query.login.Login;
import com.dalvelia.web.lib.shared.client.security.Security;

public class WadoRsRequest {

	private static String url = "cmd/wadors";

	public static void requestInsLvl(String wrs, String aet, String styUid, String serUid, String insUid,
			RequestCallback callback) {
		// When wrs is non-null, aet and the three UIDs are ignored.
		if (wrs != null)
			request("cmd/proxyrs?url=" + wrs + "/metadata", callback);
		else
			request(url + "/" + aet + "/studies/" + styUid + "/series/" + serUid + "/instances/" + insUid + "/metadata",
					callback);
	}

	private static void request(String base, RequestCallback callback) {
		String reqString = base;
		Login.setLastRequest(reqString);
		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, reqString);
		Security.applySec(builder);
		try {
			// Results arrive asynchronously through callback; only a send failure thrown here
			// shows the alert.
			builder.sendRequest(null, callback);
		} catch (RequestException e) {
			Window.alert("FAIL");
		}
	}

}
