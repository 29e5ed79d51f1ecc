/*
 * Reads the page's query parameters, finds a session id and loads the stylesheet when the module
 * starts. It then sets up the event manager, frame messaging and the widget and rendition feeders.
 * The shared commonService gets a session-aware request builder before a timer makes the first
 * updateCommon call. CommonFeeder serves as both the window resize handler and that call's
 * callback, so the first model update and later resizes pass through the same object.
 */
package com.dalvelia.web.app.host.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.LinkElement;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.dalvelia.web.app.host.client.comm.RefreshMarkupHandler;
import com.dalvelia.web.app.host.client.comm.StoreContentHandler;
import com.dalvelia.web.app.host.client.internal.Mobile;
import com.dalvelia.web.app.host.client.internal.PreventMethodPruning;
import com.dalvelia.web.app.host.client.internal.SessionRpcRequestBuilder;
import com.dalvelia.web.app.host.client.ovl.markup.DemographicsOverlay;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.internal.Event;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.lib.shared.client.security.Security;

import java.util.logging.Level;

/**
 * Web host application.
 */
public class WebApp implements EntryPoint {

	/**
	 * The request builder set in onModuleLoad is in place before the timer fires, so the first
	 * updateCommon already carries sId and jId.
	 */
	private final CommonServiceAsync commonService = GWT.create(CommonService.class);

	/** Message wrapper for host messages */
	public static final HostMsgWrapper Msg = new HostMsgWrapper ();

	/**
	 * Main entry point.
	 *
	 * @see com.google.gwt.core.client.EntryPoint#onModuleLoad()
	 */
	public void onModuleLoad () {
		// query the actual window size to set the container
		final int width = Window.getClientWidth();
		// These sizes are read once and given to WidgetFeeder as the container's starting size.
		final int height = Window.getClientHeight();

		// parse query parameters
		String queryString = Window.Location.getQueryString();
		// session
		String sId = parseParameter(queryString, "sId=");
		// job
		String jId = parseParameter(queryString, "jId=");
		// presentation group
		String disp = parseParameter(queryString, "disp=");
		if (disp == null) {
			// The display string is always sent with the channel in front, so with neither
			// parameter given the server receives "0.pg".
			disp = "pg";
		}
		// style
		String customStyle = parseParameter(queryString, "style=");
		// Turns the value into a query suffix, so style=dark gives
		// "/va/cmd/stylesheet?filename=dark".
		if (customStyle != null)
			customStyle = "?filename=" + customStyle;
		else
			customStyle = "";
		// UI required
		String ui = parseParameter(queryString, "ui=");
		// color of backing area
		String bgnd = parseParameter(queryString, "bgnd=");
		// locale
		String locale = parseParameter(queryString, "locale=");
		// High quality renditions
		String quality = parseParameter(queryString, "hq=");
		// channel
		String chan = parseParameter(queryString, "ch=");
		if (chan == null) {
			chan = "0";
		}
		// Diagnostic quality
		String diagQuality = parseParameter(queryString, "diagnosticQuality=");
		if (diagQuality != null) {
			// Only the exact values "true" and "false" replace hq; any other value keeps whatever
			// hq gave.
			if ("true".equals(diagQuality))
				quality = "always";  // override hq
			else if ("false".equals(diagQuality))
				quality = "never";  // override hq
		}
		// minimal demographics overlay
		String minDmgr = parseParameter (queryString, "minDmgr=");
		// A missing value or "auto" follows mobile detection and "true" forces minimal mode; any
		// other value leaves the setter uncalled.
		if (minDmgr == null || "auto".equals(minDmgr))
			DemographicsOverlay.setMinimalDemographics(Mobile.isMobile());
		else if ("true".equals(minDmgr))
			DemographicsOverlay.setMinimalDemographics(true);

		// add a dynamically loaded stylesheet
		final String style = "/va/cmd/stylesheet" + customStyle;

		Document doc = Document.get();
		LinkElement cssLink = doc.createLinkElement();
		cssLink.setHref(Window.Location.getProtocol() + "//" + Window.Location.getHost() + style);
		cssLink.setRel("stylesheet");
		cssLink.setType("text/css");

		doc.getBody().appendChild(cssLink);

		// secure mode: the session id is taken from the url hash instead of the query
		boolean secureMode = false;
		// The session id is looked up in turn in the query, the URL hash, an element with id
		// "sId", and then the JSESSIONID cookie.
		if (sId == null) {
			String pathString = Window.Location.getHash();
			sId = parseParameter(pathString, "sId=");
			// Secure mode is switched on whenever the query has no sId, even if the hash has none
			// either.
			secureMode = true;
			ConsoleLog.log(Level.INFO, "Secure mode enabled.");
		}
		if (sId == null) {
			Element node = doc.getElementById("sId");
			if (node != null) {
				String nodeText = node.getInnerText();
				if (nodeText != null && !nodeText.isEmpty()) {
					sId = nodeText;
				}
			}
		}
		if (sId == null) {
			try {
				sId = Cookies.getCookie("JSESSIONID");
				// A missing cookie makes getCookie return null, so this line throws; the catch
				// logs it and sId stays null. Otherwise the part after the last dot is cut off, so
				// "ABC.node1" becomes "ABC".
				int dotInd = sId.lastIndexOf('.');
				if (dotInd != -1)
					sId = sId.substring(0, dotInd);
			}
			catch (Throwable th) {
				ConsoleLog.log(Level.WARNING, "Session ID not specified and unable to obtain JSESSIONID from cookie: " +
					th.getMessage());
			}
		}
		// "inject" sessionId into the Event Manager
		EventManager.initialize(sId, jId, Window.Location.getHostName(), Window.Location.getPort(),
			Security.getAuthParam(), secureMode);
		EventComm.setChannel(chan);
		// initialize the internal FrameComm
		FrameComm.connect();
		FrameComm.registerMessageHandler("refresh.markup", new RefreshMarkupHandler());
		FrameComm.registerMessageHandler("store.content", new StoreContentHandler());
		// set explicit rendition quality
		if (quality != null) {
			// Because the event is persistent and addressed to "ren.*.front", front renditions
			// that appear later also receive the quality setting.
			Event q = new Event ("ren.quality");
			q.setPayload(quality);
			q.setDestination("ren.*.front");
			q.setPersistent(true);
			EventManager.getInstance().sendAsync(q);
		}

		// Prevent pruning of methods by the compiler
		if (disp == "NEVER_CALLED_666")
			PreventMethodPruning.neverCalled();

		// Both flags are found by substring anywhere in the query, so a parameter value that
		// contains "NoSize" or "Hosted" also sets them.
		boolean doResizing = ! parseNoSize(queryString);
		boolean hosted = parseHosted (queryString);
		WidgetFeeder feeder = new WidgetFeeder(width, height, doResizing, style, locale, hosted, bgnd);
		RenditionFeeder renFeeder = new RenditionFeeder(Window.Location.getHost(), style);

		SessionRpcRequestBuilder bld = new SessionRpcRequestBuilder();
		bld.setSessionId(sId, jId);
		((ServiceDefTarget) commonService).setRpcRequestBuilder(bld);

		final CommonFeeder cf = new CommonFeeder(commonService, sId, chan + "." + disp, feeder, renFeeder, ui);
		Window.addResizeHandler(cf);

		Window.enableScrolling(false);

		// sId and ui are reassigned above, so the anonymous Timer needs these final copies.
		final String t_sId = sId;
		final String t_disp = chan + "." + disp;
		final String t_ui = ui;

		// update but delay so that the div framework is ready
		Timer t = new Timer() {
			@Override
			public void run() {
				commonService.updateCommon(t_sId, Security.getAuthParam(), -1, -1, t_disp, -1, new int[0], new int[0],
					t_ui, cf);
			}
		};
		// The 50 ms delay lets the div framework finish before the first update arrives at
		// CommonFeeder.
		t.schedule(50);
	}

	/**
	 * The first match anywhere is taken, so "sId=" also matches inside "xsId="; the value runs to
	 * the next '&' or the end, e.g. "?sId=42&ch=1" gives "42", and "sId=&ch=1" gives "".
	 */
	protected String parseParameter (String queryString, String param) {
		int startIdx = queryString.indexOf(param);
		if (startIdx < 0)
			return null;
		startIdx += param.length();
		int endIdx = queryString.indexOf('&', startIdx);
		if (endIdx < 0)
			endIdx = queryString.length();
		return queryString.substring(startIdx, endIdx);
	}

	protected boolean parseNoSize (String queryString) {
		int startIdx = queryString.indexOf("NoSize");
		if (startIdx >= 0)
			return true;
		return false;
	}

	protected boolean parseHosted (String queryString) {
		int startIdx = queryString.indexOf("Hosted");
		if (startIdx >= 0)
			return true;
		return false;
	}
}
