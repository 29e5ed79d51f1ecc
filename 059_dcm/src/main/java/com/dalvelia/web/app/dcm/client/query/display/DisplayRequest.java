/*
 * Static helpers that open the viewer page and tell its control command what to load for a session
 * id. Every URL starts from DisplayHost's base URL, so that URL must be resolved first. The style,
 * locale and minDmgr parameters are read once from the page's query string and passed on to the
 * viewer. Study, series and instance loads go out as GET requests, a multiple selection goes as a
 * POST with a JSON body, and the responses are ignored.
 */
package com.dalvelia.web.app.dcm.client.query.display;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.dcm.client.query.qido.IOCMMode;
import com.dalvelia.web.lib.shared.client.action.UrlAction;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;
import com.dalvelia.web.lib.shared.client.security.Security;

public class DisplayRequest
{
	/**
	 * Read once when the class loads; the null checks below treat null as meaning the parameter is
	 * absent.
	 */
	protected static String style = ServletUtils.parseCommand(Window.Location.getQueryString(), "style=");
	protected static String locale = ServletUtils.parseCommand(Window.Location.getQueryString(), "locale=");
	protected static String minDmgr = ServletUtils.parseCommand(Window.Location.getQueryString(), "minDmgr=");
	
	public static void openWindow(String sId) {
		// The sId links this window to a later load call, which must pass the same value.
		String url = DisplayHost.getInstance().getBaseUrl() + "/va/renderer.html?sId=" + sId;
		if (style != null)
			url += "&style=" + style;
		if (locale != null)
			url += "&locale=" + locale;
		if (minDmgr != null)
			url += "&minDmgr=" + minDmgr;
		UrlAction.downloadFromUrl(url);
	}
	
	public static void loadDataSty(String sId, String loc, String styUid, String hp, String sopClasses) {
		// For example, "…/va/cmd/control?load=L&sty=S&sId=a-sy-0", followed by the parameters from
		// buildUrl.
		String url = DisplayHost.getInstance().getBaseUrl() + "/va/cmd/control?load=" + loc + "&sty=" + styUid + "&sId=" + sId;
		url = buildUrl(url, sopClasses, hp);
		sendGet(url);
	}
	
	public static void loadDataSer(String sId, String loc, String styUid, String serUid, String hp, String sopClasses) {
		String url = DisplayHost.getInstance().getBaseUrl() + "/va/cmd/control?load=" + loc + "&sty=" + styUid + "&ser=" + serUid + "&sId=" + sId;
		url = buildUrl(url, sopClasses, hp);
		sendGet(url);
	}
	
	public static void loadDataIns(String sId, String loc, String styUid, String serUid, String insUid, String hp, String sopClasses) {
		String url = DisplayHost.getInstance().getBaseUrl() + "/va/cmd/control?load=" + loc + "&sty=" + styUid + "&ser=" + serUid + "&ins=" + insUid + "&sId=" + sId;
		url = buildUrl(url, sopClasses, hp);
		sendGet(url);
	}
	
	public static void loadDataMul(String sId, String loc, JSONObject mul, String hp, String sopClasses) {
		// When loc is null, "load=" is left empty, and the selection travels only in the POST
		// body.
		String url = DisplayHost.getInstance().getBaseUrl() + "/va/cmd/control?sId=" + sId + "&load=";
		if (loc != null)
			url = url + loc;
		url = buildUrl(url, sopClasses, hp);
		sendPost(url, mul.toString());
	}
	
	/**
	 * Adds cls and hp only when they are non-null. The IOCMMode parameter is always added last.
	 */
	protected static String buildUrl(String url, String sopClasses, String hp) {
		if (sopClasses != null)
			url += "&cls=" + sopClasses;
		if (hp != null)
			url += "&hp=" + hp;
		url += IOCMMode.getParam();
		return url;
	}
	
	protected static void sendGet(String url) {
		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, url);
		Security.applySec(builder);
		try {
			// Resp discards every result, so the only failure reported is a RequestException
			// thrown while sending.
			builder.sendRequest(null, new Resp());
		}
		catch (RequestException e) {
			Window.alert("FAIL");
		}
	}
	
	protected static void sendPost(String url, String msg) {
		RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, url);
		Security.applySec(builder);
		try {
			builder.sendRequest(msg, new Resp());
		}
		catch (RequestException e) {
			Window.alert("FAIL");
		}
	}
	
	/**
	 * Both callbacks are empty: neither a response nor a transport error has any effect.
	 */
	private static class Resp implements RequestCallback
	{
		public void onError(Request req, Throwable err) {
		}
	
		public void onResponseReceived(Request req, Response resp) {
    	}
	}
}
