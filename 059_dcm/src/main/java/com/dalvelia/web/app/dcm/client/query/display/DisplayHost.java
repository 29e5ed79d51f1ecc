/*
 * A singleton that works out the base URL (protocol, host and optional port) on which
 * DisplayRequest builds its viewer URLs. If setHostPort supplied a host, validate composes the URL
 * at once. Otherwise it fetches "cmd/conf" and composes it in onResponseReceived, so getBaseUrl
 * returns null until that response arrives. The protocol comes only from setHostPort.
 */
package com.dalvelia.web.app.dcm.client.query.display;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.dcm.client.query.login.Login;
import com.dalvelia.web.lib.shared.client.security.Security;

public class DisplayHost implements RequestCallback
{
	protected static final DisplayHost instance = new DisplayHost();
	
	public static DisplayHost getInstance() {
		return instance;
	}

	private static String url = "cmd/conf";
	protected String prot;
	protected String host;
	protected String port;
	protected String base;

	public void setHostPort(String prot, String host, String port) {
		this.prot = prot;
		this.host = host;
		this.port = port;
	}
	
	public String getBaseUrl() {
		return base;
	}
	
	public void validate() {
		if (host == null) {
			RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, url);
			Login.setLastRequest(url);
			Security.applySec(builder);
			try {
				builder.sendRequest(null, this);
			}
			catch (RequestException e) {
				Window.alert("FAIL");
			}
		}
		else {
			if (port == null)
				base = prot + "//" + host;
			else
				base = prot + "//" + host + ":" + port;
		}
	}

	@Override
	public void onResponseReceived(Request request, Response response) {
		if (response.getStatusCode() == 200) {
			JSONObject config = JSONParser.parseStrict(response.getText()).isObject();
			host = config.get("host").isString().stringValue();
			// The port is optional in the configuration and is null when absent.
			port = config.containsKey("port")? config.get("port").isString().stringValue() : null; 
			// This placeholder means the server has no host set, so the page's own host is used
			// instead, split at the first colon. "srv:8443" gives host "srv" and port "8443".
			if ("host.url not configurated".equals(host)) {
				String hostPort = Window.Location.getHost();
				if (hostPort.indexOf(':') < 0) { 
					host = hostPort;
					port = null;
				}
				else {
					host = hostPort.substring(0, hostPort.indexOf(':'));
					port = hostPort.substring(hostPort.indexOf(':') + 1);
				}
			}
			if (port == null)
				base = prot + "//" + host;
			else
				base = prot + "//" + host + ":" + port;
		}
	    else if (response.getStatusCode() == 403 || response.getStatusCode() == 401) {
	    	// On 401 or 403 this callback is handed to Login.login instead of building a URL.
	    	Login.login(this);
	    }
	    else {
	    	Window.alert("Resp: " + response.getText());
	    }
	}

	@Override
	public void onError(Request request, Throwable exception) {
		Window.alert("ERROR");
	}
}
