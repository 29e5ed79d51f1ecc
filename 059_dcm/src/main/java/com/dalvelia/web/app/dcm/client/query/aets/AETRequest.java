/*
 * Sends a GET to the relative URL cmd/aets after passing the builder to Security.applySec, and
 * hands the reply to the caller's callback; a RequestException only raises an alert.
 */
package com.dalvelia.web.app.dcm.client.query.aets;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.lib.shared.client.security.Security;

/**
 * GET request encapsuling class to fetch all supported AETs by the backend system.
 */

public class AETRequest {
	
	private static final String url = "cmd/aets";
	
	
	public static void request(RequestCallback c) {
		RequestBuilder req = new RequestBuilder(RequestBuilder.GET, url);
		Security.applySec(req);
		try {
			req.sendRequest(null, c);
		} catch (RequestException e) {
			Window.alert("FAIL");
		}
	}
	
	

	/**
	 * Lets QueryNodes record this URL with Login.setLastRequest before logging in.
	 */
	public static String getUrl() {
		return url;
	}

}
