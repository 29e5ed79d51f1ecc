/*
 * Singleton that posts events to a rendering service, builds download URLs and passes image-access
 * callbacks on to its registered listeners. init must run first: it stores the host and session id
 * and creates an ImageAccess with this object as its callback. onRenderingUrlAvailable then sets
 * eUrl, the base that sendEvent and the download methods put in front of their paths. Each action
 * method packs its parameters as JSON or a string and sends them through sendEvent with a fixed
 * event id and destination, handing the reply to the caller's RequestCallback.
 */
package com.dalvelia.web.usecases.client.internal.content;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.lib.shared.client.access.IImageAccessCallback;
import com.dalvelia.web.lib.shared.client.access.ImageAccess;
import com.dalvelia.web.lib.shared.client.action.UrlAction;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class Content implements IImageAccessCallback {

	private static final Content instance = new Content();
	
	public static Content getInstance() {
		return instance;
	}
	
	protected String host;
	protected String sId;
	protected String eHost;
	protected String eUrl;
	protected ImageAccess ia;
	
	/**
	 * Listeners that receive every forwarded callback, in registration order.
	 */
	protected List<IImageAccessCallback> cbs = new ArrayList<IImageAccessCallback>();
	
	public void register(IImageAccessCallback cb) {
		cbs.add(cb);
	}
	
	public void init(String host, String sId, String secure, String locale, String style) {
		this.host = host;
		this.sId = sId;	
		ia = new ImageAccess(host, sId, secure, locale, style, this);
	}
	
	public void captureFrame(RequestCallback cb) {
		JSONObject p = new JSONObject();
		p.put("yPos", new JSONNumber(0));
		p.put("xPos", new JSONNumber(0));
		// The payload is always pg.ds.1.ibx.1.tile.1.
		p.put("payload", new JSONString("pg.ds." + 1 + ".ibx." + 1 + ".tile." + 1));
		sendEvent("action.capture.frame", "ch.0.represent.ds.1.back", p, cb);
	}
	
	public void selectFrame(RequestCallback cb, int fraIdx) {
		String content = "\"mov-panel://ch.0.mov.0.cap.".concat(String.valueOf(fraIdx)).concat("\"");
		sendEvent("contentDrop", "ch.0.ui.ds.1.front", content, cb);
	}
	
	public void deleteFrame(RequestCallback cb, int fraId) {
		JSONObject p = new JSONObject();
		p.put("movIdx", new JSONNumber(0));
		p.put("fraId", new JSONNumber(fraId));
		sendEvent("captures.remove", "ch.0.capturehandler", p, cb);
	}
	
	public void createMovie(RequestCallback cb) {
		// The payload is the raw string 0, not a JSON object.
		sendEvent("captures.movie.prepare", "ch.0.capturehandler", "0", cb);		
	}
	
	public void downloadMovie(String name) {
		// A null or empty name adds no name parameter; any other name is query-encoded and
		// appended last.
		if (name != null && !name.isEmpty()) {
			name = "&name=" + URL.encodeQueryString(name);
		} else {
			name = "";
		}
		// An eUrl of ".." means the page's own origin; any other eUrl is used as it is, so
		// onRenderingUrlAvailable must have run first.
		String base = "..".equals(eUrl) ? Window.Location.getProtocol() + "//" + Window.Location.getHost() : eUrl;
		String url =  base + "/va/cmd/wado?" + 
				"requestType=WADO&" +
				"contentType=video/quicktime&" +
				"rows=500&" +
				"columns=500&" +
				"disp=mov.0&" +
				"sId=" + sId + "&" +
				"ch=0&" +
				"download=true" +
				name;
		UrlAction.downloadFromUrl(url);
	}
	
	public void clearMovie(RequestCallback cb) {
		JSONObject p = new JSONObject();
		p.put("movIdx", new JSONNumber(0));
		sendEvent("captures.movie.clear", "ch.0.capturehandler", p, cb);
	}

	public void downloadScreenshot(String name) {
		if (name != null && !name.isEmpty()) {
			name = "&name=" + URL.encodeQueryString(name);
		} else {
			name = "";
		}
		String base = "..".equals(eUrl) ? Window.Location.getProtocol() + "//" + Window.Location.getHost() : eUrl;
		String url =  base + "/va/cmd/wado?" +
				"requestType=WADO&" +
				"contentType=image/jpeg-exif&" +
				"rows=500&" +
				"columns=500&" +
				"disp=pg.ds.1&" +
				"sId=" + sId + "&" +
				"ch=0&" +
				"download=true" +
				name;
		UrlAction.downloadFromUrl(url);
	}
	
	public void setBackgroundColor(int rgb, RequestCallback cb) {
		JSONObject p = new JSONObject();
		p.put("color", new JSONNumber(rgb));
		p.put("updt", JSONBoolean.getInstance(true));
		sendEvent("action.backgroundcolor", "ch.0.ui.ds.1.front", p, cb);		
	}
	
	public void setForegroundColor(String rgb, RequestCallback cb) {
		// rgb must be JSON array text such as [255,0,0]; parseStrict throws on malformed text, and
		// isArray gives null for text that is valid but not an array.
		JSONArray col = JSONParser.parseStrict(rgb).isArray();
		
		JSONObject volRen = new JSONObject();
		volRen.put("Transport Color", col);
		JSONObject params = new JSONObject();
		params.put("VolRenShadow", volRen);
		JSONObject info = new JSONObject();
		info.put("params", params);
		
		// The body nests as {ds:1, info:{params:{VolRenShadow:{"Transport Color": col}}}}.
		JSONObject p = new JSONObject();
		p.put("ds", new JSONNumber(1));
		p.put("info", info);

		sendEvent("preset.modify", "ch.0.tf.handler", p, cb);				
	}
	
	protected void sendEvent(String eId, String eDest, JSONObject pl, RequestCallback cb) {
		sendEvent(eId, eDest, pl.toString(), cb);
	}
	
	protected void sendEvent(String eId, String eDest, String pl, RequestCallback cb) {
		try {
			// When eUrl is "..", this becomes ../va/cmd/event, a path relative to the page.
			String urlEvent = eUrl + "/va" +
				"/cmd/" + "event";

			String params =  
					"?sId=" + sId + 
					"&eId=" + eId +
					"&eDest=" + eDest +
					"&eSend=" + "sync";			
			RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, urlEvent + params);													

			builder.sendRequest(pl, cb);			
		} catch (Throwable th) {
			th.printStackTrace();
		}
		
	}
	
	/**
	 * Rewrites page-relative URLs to point at the stored host, using the page's protocol; with
	 * host h, both ../img/x and /img/x become protocol//h/img/x, since substring(2) drops the two
	 * dots. Before init, or when url is null, the input is returned unchanged, and other URLs pass
	 * through as they are.
	 */
	public String modifyUrl(String url) {
		if (host == null) {
			return url;
		}
		if (url == null) {
			return url;
		}		
		if (url.startsWith("../") || url.startsWith("/")) {
			if (url.startsWith("../")) {
				url = Window.Location.getProtocol() + "//" + host + url.substring(2);
			} else {
				url = Window.Location.getProtocol() + "//" + host + url;
			}
		}
		return url;
	}
	
	@Override
	public void onRenderingUrlAvailable(String url) {
		int idxProt = url.indexOf("//");
		idxProt = idxProt < 0 ? 0 : idxProt + 2;
		int idxEnd = url.indexOf('/', idxProt);
		eHost = url.substring(idxProt, idxEnd);
		// A relative URL keeps eHost alone as the base, for example ".." for ../ URLs; an absolute
		// one gets the page's protocol, not the URL's own.
		eUrl = url.startsWith("../") || url.startsWith("/") ? eHost :
			Window.Location.getProtocol() + "//" + eHost;		
		url = modifyUrl(url);
		for (int i=0;i<cbs.size();i++) {
			cbs.get(i).onRenderingUrlAvailable(url);
		}
	}

	@Override
	public boolean addStudyItem(JSONObject sty) {		
		boolean hasPreview = false;
		for (int i=0;i<cbs.size();i++) {
			// The non-short-circuit OR lets every listener receive the item, and the result is
			// true if any listener reports a preview.
			hasPreview |= cbs.get(i).addStudyItem(sty);
		}		
		return hasPreview;
	}
	
	@Override
	public boolean addSeriesItem(JSONObject ser) {
		boolean hasPreview = false;
		for (int i=0;i<cbs.size();i++) {
			hasPreview |= cbs.get(i).addSeriesItem(ser);
		}		
		return hasPreview;		
	}


	
	@Override
	public void updateItems(JSONObject itm) {
		for (int i=0;i<cbs.size();i++) {
			cbs.get(i).updateItems(itm);
		}
	}
	
	public void sendFallback(String content) {
		ConsoleLog.log(Level.SEVERE, "Fallback msg not implemented: " + content);
	}
	
	public void log(Level lvl, String msg) {
		ConsoleLog.log(lvl, msg);
	}
}
