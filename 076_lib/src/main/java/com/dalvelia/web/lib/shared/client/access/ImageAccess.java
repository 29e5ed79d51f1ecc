package com.dalvelia.web.lib.shared.client.access;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Opens the images stored under a code at the uploader (<code>/upl/cmd/upload-sp</code>): loads them
 * into a viewer session, hands on the viewer URL and the studies and series with their hanging
 * protocols, then has the missing previews made one item after the other.
 */
public class ImageAccess implements RequestCallback {

	protected static final String Path = "/upl/cmd/upload-sp";

	protected String base;
	protected String query;
	protected IImageAccessCallback callback;
	protected List<JSONObject> toPreview = new ArrayList<JSONObject>();

	/**
	 * @param host host and port of the uploader, null for the page's own
	 * @param id the code of the images
	 * @param secure the security token of the code, may be null
	 * @param locale not used by the access
	 * @param style the style sheet of the viewer, may be null
	 */
	public ImageAccess(String host, String id, String secure, String locale, String style, IImageAccessCallback callback) {
		this.callback = callback;
		this.base = (host != null ? Window.Location.getProtocol() + "//" + host : "") + Path;
		this.query = "?id=" + URL.encodeQueryString(id) + (secure != null ? "&token=" + URL.encodeQueryString(secure) : "");
		String style_ = style != null ? "&style=" + URL.encodeQueryString(style) : "";
		send(base + query + "&hps=true&triggerload=true" + style_, this);
	}

	@Override
	public void onResponseReceived(Request request, Response response) {
		if (response.getStatusCode() != Response.SC_OK) {
			ConsoleLog.log(Level.SEVERE, "Image access failed: " + response.getStatusCode());
			return;
		}
		JSONObject resp = JSONParser.parseStrict(response.getText()).isObject();
		callback.onRenderingUrlAvailable(resp.get("ren-url").isString().stringValue());
		JSONArray stys = resp.containsKey("stys") ? resp.get("stys").isArray() : new JSONArray();
		for (int i = 0; i < stys.size(); i++) {
			JSONObject sty = stys.get(i).isObject();
			if (!callback.addStudyItem(sty))
				toPreview.add(sty);
		}
		JSONArray sers = resp.containsKey("sers") ? resp.get("sers").isArray() : new JSONArray();
		for (int i = 0; i < sers.size(); i++) {
			JSONObject ser = sers.get(i).isObject();
			if (!callback.addSeriesItem(ser))
				toPreview.add(ser);
		}
		previewNext();
	}

	@Override
	public void onError(Request request, Throwable exception) {
		ConsoleLog.log(Level.SEVERE, "Image access failed: " + exception.getMessage());
	}

	/**
	 * Asks for the previews of the next item; a study is named by its uid alone ("sty"), a series by
	 * its study and its uid.
	 */
	protected void previewNext() {
		if (toPreview.isEmpty())
			return;
		JSONObject item = toPreview.remove(0);
		String uid = item.get("uid").isString().stringValue();
		String sty = item.containsKey("sty") ? item.get("sty").isString().stringValue() : uid;
		String itemQuery = sty.equals(uid) ? "&sty=" + sty : "&sty=" + sty + "&ser=" + uid;
		send(base + query + "&preview=true" + itemQuery, new RequestCallback() {
			@Override
			public void onResponseReceived(Request request, Response response) {
				if (response.getStatusCode() == Response.SC_OK) {
					JSONObject resp = JSONParser.parseStrict(response.getText()).isObject();
					update(resp, "stys");
					update(resp, "sers");
				}
				previewNext();
			}

			@Override
			public void onError(Request request, Throwable exception) {
				previewNext();
			}
		});
	}

	protected void update(JSONObject resp, String key) {
		if (!resp.containsKey(key))
			return;
		JSONArray items = resp.get(key).isArray();
		for (int i = 0; i < items.size(); i++)
			callback.updateItems(items.get(i).isObject());
	}

	protected static void send(String url, RequestCallback callback) {
		try {
			new RequestBuilder(RequestBuilder.GET, url).sendRequest(null, callback);
		} catch (RequestException e) {
			callback.onError(null, e);
		}
	}
}
