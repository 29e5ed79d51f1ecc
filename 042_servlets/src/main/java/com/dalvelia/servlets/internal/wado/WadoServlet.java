/*
 * Serves WADO GET requests. doGet parses the query into a command map and admits the caller in one
 * of two ways: a display grant for image or video content with an sId, or checkAccess. It rejects
 * anything that is not requestType=WADO, drops repeated sId/uuid pairs, then dispatches on
 * contentType. The viewer, rendition and video handlers send per-session EventManager events and
 * write the bytes that come back, while session-less requests carrying a studyUID go to
 * PreviewTokens. One servlet instance shares the cached renderer page, the double-request map and
 * the session counter across all requests.
 */
package com.dalvelia.servlets.internal.wado;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.servlets.internal.control.LoadEvent;
import com.dalvelia.thirdparty.json.Rsp;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.https.HttpsUtils;
import com.dalvelia.utils.servlets.ServletUtils;
import com.dalvelia.utils.string.ChS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WadoServlet extends SecureServlet {

	/****************************************************************************/
	/* Private static constants
	/****************************************************************************/
	
	private final static Logger Log = LoggerFactory.getLogger(WadoServlet.class);
	

	/****************************************************************************/
	/* Events
	/****************************************************************************/

	protected final static int eventLoadData = EventManager.getEventId("loadData");
	/**
	 * Event ids are resolved by name once, when the class loads; the handlers below route them to
	 * handlers such as ch.<n>.gui.handler or ch.<n>.capturehandler through setDestination.
	 */
	protected final static int eventContentDrop = EventManager.getEventId("contentDrop");
	protected final static int eventSecondaryCapture = EventManager.getEventId("secondaryCapture");
	protected final static int eventScreenCapture = EventManager.getEventId("screenCapture");
	protected final static int eventLoadTriggered = EventManager.getEventId("loadTriggered");
	protected final static int eventCapturesMovieCreate = EventManager.getEventId("captures.movie.create");
	protected final static int eventCapturesRendCreate = EventManager.getEventId("captures.rend.create");
	protected final static int eventCapturesAdd = EventManager.getEventId("captures.add");
	protected final static int eventKillSession = EventManager.getEventId("killSession");
	

	/****************************************************************************/
	/* Members
	/****************************************************************************/

	// Cached renderer page.
	protected String rendererPage = null;
	
	/**
	 * Keys are sId + "_" + uuid and values are the millisecond time the key was first seen. All
	 * access synchronizes on this map itself, not on the servlet.
	 */
	protected Map<String, Long> doubleRequests = new HashMap<String, Long>();
	/**
	 * Time of the last purge of doubleRequests; cleanupDoubleMap reads and updates it only while
	 * holding the map lock.
	 */
	protected long doubleRequestsCleanUp = System.currentTimeMillis();
	/**
	 * Milliseconds used both as the minimum gap between purges and as the age an entry must exceed
	 * to be purged. A repeated key is therefore rejected for at least 10 s, and longer until a
	 * purge actually runs.
	 */
	protected static final long CleanUpTimeOut = 10000;
	
	/**
	 * Suffix counter for viewer session ids made without an sId; it is only incremented inside
	 * synchronized(this), so each increment yields a distinct value.
	 */
	protected int wadoCounter = 0;


	/****************************************************************************/
	/* Servlet methods
	/****************************************************************************/

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The map is changed later in this method (contentType repair), and the handlers read the
		// repaired value.
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		writeDefaultHeader(resp);

		// the browser let display the event session sId (grantDisplay) downloads its renditions and movie
		String type = commands.get("contentType");
		// The display grant is checked against the raw contentType parameter, so a request that
		// omits contentType never gets it, even though it later defaults to image/jpeg. Otherwise
		// checkAccess decides, and on refusal this method returns without writing anything
		// further.
		boolean display = type != null && (type.startsWith("image/") || type.startsWith("video/")) && displayGranted(req, commands.get("sId"));
		if (!display && !checkAccess(req, resp, "wado", commands.get("authUser"), commands.get("authKey"), null)) {
			return;
		}

		String requestType = commands.get("requestType");
		// The match is exact and case-sensitive, so "wado" is rejected with 400.
		if (requestType == null || !"WADO".equals(requestType)) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		// Check, if this is a double request.
		if (isDoubleRequest(commands)) {
			// Return not modified, so that the browser uses the copy it already has.
			resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}

		// When contentType is absent, the request is handled as a plain JPEG rendition.
		String contentType = commands.get("contentType");
		if (contentType == null) {
			contentType = "image/jpeg";
		}
		// Ok, we have an encoding problem and have to repair this.
		if (contentType.indexOf(' ') > 0) {
			// A '+' in the query decodes to a space, so "application/dicom zip" is turned back
			// into "application/dicom+zip". Because the test is indexOf > 0, a space in the first
			// position is left unrepaired.
			contentType = contentType.replace(' ', '+');
			if (commands.containsKey("contentType")) {
				// If this was given at command string, overwrite it. Otherwise request with token will fail.
				commands.put("contentType", contentType);
			}
		}
		// Gather some parameters.
		boolean hasSessionId = commands.containsKey("sId");
		// Without an sId, the HTTP session id is the base for the event session.
		String sessionId = hasSessionId ? commands.get("sId") : req.getSession().getId();
		if (contentType.equals("application/viewer")) {
			if (!hasSessionId) {
				// No session id available; Create a new one.
				synchronized (this) {
					// The id becomes the HTTP session id followed by the current millis, a dash
					// and the counter value, so two viewers opened in the same session still get
					// distinct event sessions.
					sessionId += (System.currentTimeMillis() + "-" + wadoCounter++);
				}
			}
			handleViewer(req, resp, sessionId, commands);
		} else if (contentType.startsWith("image/jpeg-exif")) {
			// Check for jpeg-exif before the other image types, cause exif is a jpeg.
			handleRendition(req, resp, sessionId, commands, "jpeg-exif", "rendition-exif", "image/jpeg");
		} else if (contentType.startsWith("image/")) {
			// A studyUID without an sId means no event session exists yet, so the image is
			// produced through PreviewTokens instead of a running session.
			if (!hasSessionId && commands.containsKey("studyUID")) {
				// If no session given, we have to create a rendition or load a dicom and create a jpeg!
				handleTokens(req, resp, commands);
			} else {
				// User defined image type.
				handleRendition(req, resp, sessionId, commands, contentType.substring(6), "rendition", contentType);
			}
		} else if (contentType.startsWith("application/dicom")) {
			// This is a dicom file.
			handleRendition(req, resp, sessionId, commands, "jpeg", "dcm-standard", contentType);
		} else if (contentType.startsWith("application/pdf")) {
			if (!hasSessionId && commands.containsKey("studyUID")) {
				// If no session given, we have to create a rendition or load a dicom and create a pdf.
				handleTokens(req, resp, commands);
			} else {
				// With an sId, the PDF is taken from the running session as a rendition stored
				// under the "rendition-pdf" key.
				handleRendition(req, resp, sessionId, commands, "pdf", "rendition-pdf", contentType);
			}
		} else if (contentType.startsWith("video/")) {
			// Video requests always go to the session's capture handler; they never take the
			// PreviewTokens path.
			handleVideo(req, resp, sessionId, commands, contentType);
		} else if (contentType.startsWith("application/json")) {
			// JSON requests return the instance list from PreviewTokens.handleLoading.
			handleLoad(req, resp, commands);
		} else {
			// Any other content type ends with 405 and no body.
			resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		}
	}

	/****************************************************************************/
	/* Protected methods
	/****************************************************************************/

	protected void handleViewer(HttpServletRequest req, HttpServletResponse resp, String sessionId, Map<String, String> commands) throws IOException {				
		// If an event session with this id is still active, it is killed synchronously through the
		// ADMIN manager before being reused, so the new load does not run inside the old session.
		if (EventManager.isActive(sessionId)) {
			Log.info("{{}} Session already running. Killing session ...", sessionId);
			IEvent kill = EventManager.getInstance("ADMIN").createEvent(eventKillSession);
			kill.setPayload(sessionId);
			kill.setDestination(null, "sessioncontroler");
			kill.sendSync();			
		}
		EventManager man = EventManager.getInstance(sessionId);
		// The manager and HTTP session are passed to validateEventSession before any event for
		// this session is sent.
		validateEventSession(man, req.getSession());
		// Send load request to handler.
		String loadUrl = LoadEvent.createLoadUrl(commands);
		// When createLoadUrl returns a "jpg:" prefix, the rest is dropped in as content. Every
		// other URL is sent as loadData, with an optional hanging protocol appended.
		if (loadUrl.startsWith("jpg:")) {
			loadUrl = loadUrl.substring("jpg:".length());
			IEvent e = man.createEvent(eventContentDrop);
			e.setPayload(loadUrl);
			e.setDestination(null, "ch.0.data.handler");
			e.sendAsync();
		} else {
			IEvent e = man.createEvent(eventLoadData);
			String desiredHP = commands.get("hp");
			if (desiredHP != null) {
				// The hp value is appended as given, without URL encoding.
				loadUrl += ("&hp=" + desiredHP);
			}
			e.setPayload(loadUrl);
			e.setDestination(null, "ch.0.data.handler");
			e.sendAsync();
		}

		// The renderer page is fetched lazily and cached. An error result is not cached, so the
		// next viewer request tries again.
		String page = rendererPage;
		if (page == null) {
			String url = req.getRequestURL().toString();
			String prot = url.substring(0, url.indexOf(":") + 1);
			page = readRendererPage(prot, req.getLocalAddr(), req.getLocalPort());
			if (!page.startsWith("Internal Server Error: ")) {
				rendererPage = page;
			}
		}
		// Send analytics.
		IEvent trace = man.createEvent(eventLoadTriggered);
		// The analytics event carries the request object itself and is sent asynchronously, so it
		// never delays the page.
		trace.setPayload(req);
		trace.setDestination(null, "ch.0.analytics");
		trace.sendAsync();
		// Modify the page so that JavaScript will detect the current session id.
		String renPage = page;
		// The JavaScript reads the session id from this hidden div; if the page lacks this exact
		// markup, replace leaves the page unchanged.
		renPage = renPage.replace(
				"<div id=\"sId\" style=\"display:none;\"></div>",
				"<div id=\"sId\" style=\"display:none;\">" + escapeHtml(sessionId) + "</div>");
		resp.setContentType("text/html");
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().write(renPage);		
	}

	@SuppressWarnings("unchecked")
	protected void handleRendition(HttpServletRequest req, HttpServletResponse resp, String sessionId, Map<String, String> commands, String imageFormat, String query, String contentType) throws IOException {
		if (Log.isDebugEnabled()) {
			Log.debug("{{}} Passed parameters: {}", sessionId, commands);
		}
		// Create rendition.
		String columns = commands.get("columns");
		String rows = commands.get("rows");
		// columns and rows go through Integer.parseInt, so a non-numeric value throws
		// NumberFormatException out of doGet; -1 means "not given".
		int width = (columns != null ? Integer.parseInt(columns) : -1);
		int height = (rows != null ? Integer.parseInt(rows) : -1);
		String disp = commands.get("disp");
		if (disp == null) {
			disp = "pg.ds.1.ibx.1.tile.1";
		}
		String chan = commands.get("ch");
		if (chan == null) {
			chan = "0";
		}
		String annotation = commands.get("annotation");
		if (annotation == null) {
			annotation = "markups,patient";
		}
		String language = commands.get("lang");
		if (language == null) {
			language = "en_EN";
		}
		String split = commands.get("split");
		if (split == null) {
			split = "pg";
		}
		String captureType = commands.get("captureType");
		if (captureType == null) {
			captureType = "sc";
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		// A size is requested only when both dimensions are given. Thumbnails under 100 in both
		// dimensions, for example 64x64, are rendered with supersampling 3.
		if (width != -1 && height != -1) {
			params.put("size", new int[] {width, height});
			if (width < 100 && height < 100) {
				// Increase the quality of thumbnails.
				params.put("supersampling", 3);
			}
		}
		params.put("compression", imageFormat);
		params.put("overlays", annotation);
		params.put("lang", language);
		params.put("split", split);
		params.put("captureType", captureType);
		params.put("scope", disp);
		// For zip or multipart output, the handler fills the list under "dcm-standards". Otherwise
		// the query key is put with a null value, and the rendition returns its bytes under that
		// same key (read at 314 and 347).
		if (contentType.endsWith("zip") || contentType.endsWith("multipart")) {
			ArrayList<byte[]> dicomList = new ArrayList<>();
			params.put("dcm-standards", dicomList);
		} else {
			params.put(query, null);
		}
		// With series=append, the scSeries cached by the previous capture in this session is
		// passed on, so new captures join the same series.
		if ("append".equals(commands.get("series"))) {
			Object scSeries = EventManager.getInstance(sessionId).getSessionCachedObject("scSeries");
			params.put("scSeries", scSeries);
		}
		if (Log.isDebugEnabled()) {
			Log.debug("{{}} Used parameters: {}", sessionId, params);
		}
		// Trigger secondary capture or screen capture.
		IResultInfo captures = null;
		boolean captureAdd = true;
		// A "mov" scope is rendered by the capture handler and is never stored afterwards via
		// captures.add. Every other scope is a screen capture made by the GUI handler.
		if (disp.startsWith("mov")) {
			captureAdd = false;
			IEvent sc = EventManager.getInstance(sessionId).createEvent(eventCapturesRendCreate);
			sc.setDestination(null, "ch." + chan + ".capturehandler");
			sc.setPayload(params);
			captures = sc.sendSync();
		} else {
			IEvent sc = EventManager.getInstance(sessionId).createEvent(eventScreenCapture);
			sc.setDestination(null, "ch." + chan + ".gui.handler");
			sc.setPayload(params);
			captures = sc.sendSync();
		}
		// The first result is read from key "ren0"; if it is missing, the request ends with 404.
		Map<String, Object> rendition = (Map<String, Object>) captures.get("ren0");
		if (rendition == null) {
			Log.warn("{{}} Warn: Secondary capture failed.", sessionId);
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		// A multi-object result supplies its list; a single rendition is wrapped so the code below
		// can always read results.get(0).
		List<Map<String, Object>> results = (ArrayList<Map<String, Object>>)rendition.get("dcm-standards");
		if (results == null) {
			results = Collections.singletonList(rendition);
		}
		// The cached series is replaced after every capture, including with null when the
		// rendition carries none.
		EventManager.getInstance(sessionId).putSessionCachedObject("scSeries", rendition.get("scSeries"));
				
		// Exactly one of the two builders is created, and only for the two exact dicom container
		// types.
		HashMap<String, byte[]> zipMap = null;
		MultipartBuilder multipartBuilder = null;
		if (contentType.equals("application/dicom+zip")) {
			zipMap = new HashMap<String, byte[]>();
		} else if (contentType.equals("application/dicom+multipart")) {
			multipartBuilder = new MultipartBuilder();
		}
		if (zipMap != null || multipartBuilder != null) {
			for (int i = 0; i < results.size(); i++) {
		        rendition = results.get(i);
		        byte[] cont = (byte[])rendition.get(query);
				// instanceNr is zero-padded to two digits, so 7 becomes capture07.dcm and 12 stays
				// capture12.dcm. Two results with the same number map to the same zip entry, and
				// the later one wins.
				int ii = ((Integer)rendition.get("instanceNr")).intValue();
				// Ok, we need a leading 0 if numbers < 10.
				String si = (ii < 10 ? "0" + ii : "" + ii);
				String fn = "capture" + si + ".dcm";
				if (zipMap != null) {
					// Store the file in a zip.
					zipMap.put(fn, cont);
				} else if (multipartBuilder != null) {
					// Add a new part to multipart.
					MultipartBuilder.Part part = multipartBuilder.addPart();
					part.addHeader("Content-Type",  "application/dicom");
					part.addHeader("Content-Length", "" + cont.length);
					part.addHeader("Content-Disposition", "attachment; filename=\"" + fn + "\"");
					part.setContent(cont);
				}
		    }
		}

		// Build the response content.
		byte[] content = (byte[])null;
		// The final content type replaces the requested one. For example, dicom+zip is served as
		// application/zip.
		if (contentType.equals("application/dicom+zip")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileUtils.zip(zipMap, out);
			content = out.toByteArray();
			contentType = "application/zip";
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + resolveName(commands, "capture", "zip") + "\"");
		} else if (contentType.equals("application/dicom+multipart")) {
			multipartBuilder.build();
			content = multipartBuilder.toByteArray();
			// The builder's boundary must be in the header so clients can split the parts.
			contentType = "multipart/related; boundary=\"" + multipartBuilder.getBoundary() + "\";";   
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + resolveName(commands, "capture.multipart", "bin") + "\"");
		} else if (contentType.equals("application/dicom")) {
			content = (byte[])results.get(0).get(query);
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + resolveName(commands, "capture", "dcm") + "\"");
		} else {
			// The secondary capture shall be returned. Simply return the rendition at 0.
			content = (byte[])results.get(0).get(query);
			// With download set, name=shot produces the attachment name shot.jpg; without it, the
			// image is served inline.
			if (commands.containsKey("download")) {
				resp.setHeader("Content-Disposition", "attachment; filename=\"" + resolveName(commands, "dalvelia-screenshot", "jpg") + "\"");
			}
		}
		resp.setContentType(contentType);
		resp.setContentLength(content.length);
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getOutputStream().write(content);
		// Avoid captures.add when we receive a rendition
		if (captureAdd && "jpeg-exif".equals(imageFormat) && !contentType.startsWith("application")) {
			IEvent store = EventManager.getInstance(sessionId).createEvent(eventCapturesAdd);
			store.setPayload(rendition);
			store.setDestination(null, "ch." + chan + ".capturehandler");
			store.sendAsync();
		}
	}

	/**
	 * Escapes the five HTML-significant characters, so the session id can be placed in the page as
	 * element text.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Uses the "name" parameter or the default, then appends the extension unless it is already
	 * there. With defaults "capture" and "zip", no name gives capture.zip, name=scan gives
	 * scan.zip, and name=scan.zip is kept as is.
	 */
	private static String resolveName(Map<String, String> commands, String defName, String defExt) {
		String name = commands.containsKey("name") ? commands.get("name") : defName;
		if (!name.endsWith("." + defExt)) {
			name += ("." + defExt);
		}
		return name;
	}	
	
	@SuppressWarnings("unchecked")
	protected void handleVideo(HttpServletRequest req, HttpServletResponse resp, String sessionId, Map<String, String> commands, String contentType) throws IOException {
		String disp = commands.get("disp");
		if (disp == null) {
			disp = "pg.ds.1.ibx.1.tile.1";
		}
		String chan = commands.get("ch");
		if (chan == null) {
			chan = "0";
		}
		// Download of the original movie.
		String downloadOriginal = commands.get("downloadOriginal");
		// Any value of downloadOriginal, even an empty one, asks the GUI handler for the original
		// movie. The file name comes from the rendition rather than from the request.
		if (downloadOriginal != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("scope", disp);
			params.put("downloadOriginal", null);
			// Trigger original download.
			IEvent sc = EventManager.getInstance(sessionId).createEvent(eventScreenCapture);
			sc.setDestination(null, "ch." + chan + ".gui.handler");
			sc.setPayload(params);
			IResultInfo captures = sc.sendSync();
			// Get the result.
			Map<String, Object> rendition = (Map<String, Object>)captures.get("ren0");
			String name = (String)rendition.get("name");
			byte[] content = (byte[])rendition.get("movie");
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
			resp.setContentType(contentType);
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getOutputStream().write(content);
			return;
		}
		String params = disp;
		// Strips the "mov." prefix, so "mov.pg.ds.1" is sent as "pg.ds.1"; the payload here is
		// that plain scope string, not a parameter map.
		if (params.startsWith("mov.")) {
			params = params.substring("mov.".length());
		}
		IEvent sc = EventManager.getInstance(sessionId).createEvent(eventCapturesMovieCreate);
		sc.setDestination(null, "ch." + chan + ".capturehandler");
		sc.setPayload(params);
		IResultInfo captures = sc.sendSync();
		// Get the result.
		Map<String, Object> rendition = (Map<String, Object>)captures.get("ren0");
		byte[] content = (byte[])rendition.get("movie");
		// Check if it is a download.
		if (commands.containsKey("download")) {
			// The movie is served inline unless download is present; the default name is given the
			// .mov extension when missing, as in resolveName.
			String name = commands.containsKey("name") ? commands.get("name") : "dalvelia-video.mov";
			if (!name.endsWith(".mov")) {
				name += ("." + "mov");
			}
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
		}
		resp.setContentType(contentType);
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getOutputStream().write(content);
	}
	
	protected void handleTokens(HttpServletRequest req, HttpServletResponse resp, Map<String, String> commands) throws IOException {
		String columns = commands.get("columns");
		String rows = commands.get("rows");
		String contentType = commands.get("contentType");
		String styUid = commands.get("studyUID");	
		String serUid = commands.get("seriesUID");
		String insUid = commands.get("objectUID");
		String fraNr = commands.get("frameNumber");
		String clsUid = commands.get("cls");
		
		// Sizes are parsed the same way as in handleRendition; -1 means "not given".
		int wi = (columns != null ? Integer.parseInt(columns) : -1);
		int hi = (rows != null ? Integer.parseInt(rows) : -1);
		String calledAet = commands.get("calledAet");
		String loadUrl = commands.get("load");
		String fileName = commands.get("filename");
		
		// All missing ids are listed together. For example, missing seriesUID and objectUID gives
		// "Missing parameter: seriesUID, objectUID" as the JSON error title.
		if (styUid == null || serUid == null || insUid == null) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			String param = null;
			if (styUid == null) {
				param = "studyUID";
			}
			if (serUid == null) {
				param = (param == null ? "seriesUID" : param + ", seriesUID");
			}
			if (insUid == null) {
				param = (param == null ? "objectUID" : param + ", objectUID");
			}
			respondError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: " + param);
			return;
		}
		// Present but empty ids are reported the same way, after the null check so that isEmpty
		// cannot be called on null.
		if (styUid.isEmpty() || serUid.isEmpty() || insUid.isEmpty()) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			String param = null;
			if (styUid.isEmpty()) {
				param = "studyUID";
			}
			if (serUid.isEmpty()) {
				param = (param == null ? "seriesUID" : param + ", seriesUID");
			}
			if (insUid.isEmpty()) {
				param = (param == null ? "objectUID" : param + ", objectUID");
			}
			respondError(resp, HttpServletResponse.SC_BAD_REQUEST, "Empty parameter: " + param);
			return;
		}
		try {
			JSONObject resInfo = new JSONObject();
			// handlePreview fills resInfo when it fails. A reason title containing "No instance
			// found" maps to 404, and any other failure to 500.
			byte[] content = PreviewTokens.getInstance().handlePreview(styUid, serUid, insUid, 
					fraNr, clsUid, wi, hi, calledAet, loadUrl, contentType, resInfo);
			if (content == null) {	
				String title = Rsp.getReasonTitle(resInfo);
				if (title != null && title.contains("No instance found")) {
					respondError(resp, HttpServletResponse.SC_NOT_FOUND, resInfo);
				} else {
					respondError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resInfo);
				}
			} else {
				if (fileName != null) {
					// The file name is written unquoted into the header.
					resp.setHeader("Content-Disposition", "attachment; filename=" + fileName);
				}
				resp.setHeader("Pragma", null);
				resp.setHeader("Cache-Control", "max-age=" + (24*3600));
				resp.setContentType(contentType);
				resp.setStatus(HttpServletResponse.SC_OK);
				resp.getOutputStream().write(content);
			}
		} catch (Throwable th) {
			// Any failure, including Errors, ends with a bare 500 and no body.
			th.printStackTrace();
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Wraps a plain title into the failed-response structure built by Rsp, so both error paths
	 * write the same JSON shape.
	 */
	private void respondError(HttpServletResponse resp, int status, String errTitle) throws IOException {
		JSONObject errReason = new JSONObject();
		errReason.put("title", errTitle);
		JSONObject errInfo = Rsp.createFailed(errReason);
		respondError(resp, status, errInfo);
	}
	
	/**
	 * The "handler" entry is removed from the reason before sending. The JSON is indented by 2 and
	 * encoded as UTF-8.
	 */
	private void respondError(HttpServletResponse resp, int status, JSONObject errInfo) throws IOException {
		JSONObject errReason = errInfo.optJSONObject("reason");
		if (errReason != null) {
			errReason.remove("handler");
		}
		resp.setContentType("application/json");
		resp.setStatus(status);
		resp.getOutputStream().write(errInfo.toString(2).getBytes(ChS.UTF8));
	}
	
	protected void handleLoad(HttpServletRequest req, HttpServletResponse resp, Map<String,String> commands) throws IOException {
		String styUid = commands.get("studyUID");	
		String serUid = commands.get("seriesUID");
		String insUid = commands.get("objectUID");
		String fraNr = commands.get("frameNumber");
		String clsUid = commands.get("cls");
		String calledAet = commands.get("calledAet");
		String loadUrl = commands.get("load");
		// Unlike handleTokens, missing ids give a bare 400 without a JSON body, and empty ids are
		// not rejected here.
		if (styUid == null || serUid == null || insUid == null) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		try {
			JSONArray insts = PreviewTokens.getInstance().handleLoading(styUid, serUid, insUid, fraNr, clsUid, calledAet, loadUrl);
			// The JSON text is encoded with the platform default charset.
			byte[] content = insts.toString().getBytes();
			if (content == null) {		
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} else {
				resp.setContentType("application/json");
				resp.setStatus(HttpServletResponse.SC_OK);
				resp.getOutputStream().write(content);
			}
		} catch (Throwable th) {
			th.printStackTrace();
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Fetches renderer.html over HTTP(S) from this server's own local address and port under /va.
	 * It returns the page with a base href injected, or "Internal Server Error: " followed by the
	 * exception message, which handleViewer uses to avoid caching a failure.
	 */
	public static String readRendererPage(String prot, String localAddr, int localPort) {
		String ret = "Internal Server Error: ";
		try {
			HttpsUtils.init();

			// Resolve renderer page.
			InputStream in = null;
			// A literal IPv6 address must be bracketed in a URL, so "::1" becomes "[::1]".
			if (localAddr.contains(":")) {
				// Ipv6 detected, it is important to set this into brackets.
				localAddr = "[" + localAddr + "]";
			}
			URL url = new URL(prot + "//" + localAddr + ":" + localPort + "/va" + "/renderer.html");
			if ("https:".equals(prot)) {
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		        conn.setSSLSocketFactory(HttpsUtils.createTrustAllFactory());
		        conn.setHostnameVerifier(HttpsUtils.createTrustallVerifyer());
				in = conn.getInputStream();
			} else {
				HttpURLConnection http = (HttpURLConnection) url.openConnection();
				in = http.getInputStream();
			}

			StringBuffer stringBuffer = new StringBuffer();
			byte[] byteBuffer = new byte[512];
			int bytesRead;
			while ((bytesRead = in.read(byteBuffer)) != -1) {
				stringBuffer.append(new String(byteBuffer, 0, bytesRead));
			}
			ret = stringBuffer.toString();
			// The injected base makes the page's relative links resolve under /va/ even though it
			// is served from the WADO path.
			ret = ret.replace("<head>", "<head>\n    <base href=\"" + "/va" + "/\">");
			return ret;
		} catch (Throwable th) {
			th.printStackTrace();
			ret += th.getMessage();
		}
		return ret;
	}
	
	/**
	 * Only requests carrying both sId and uuid are tracked. The first sighting of a key is
	 * recorded and returns false, and repeats return true for as long as the entry survives. Both
	 * branches give cleanupDoubleMap a chance to purge.
	 */
	protected boolean isDoubleRequest(Map<String, String> commands) {
		String sId = commands.get("sId");
		String uId = commands.get("uuid");
		if (sId != null && uId != null) {
			String key = sId + "_" + uId;
			synchronized (doubleRequests) {
				if (doubleRequests.containsKey(key)) {
					// This is a double request. Break immediately.
					cleanupDoubleMap();
					return true;
				}
				cleanupDoubleMap();
				doubleRequests.put(key, System.currentTimeMillis());
			}
		}
		return false;
	}
	
	/**
	 * Must be called while holding the doubleRequests lock. For example, if the last purge ran at
	 * t=0 and this call comes at t=12000, the entries first seen before t=2000 are removed and the
	 * purge time becomes 12000.
	 */
	private void cleanupDoubleMap() {
		long now = System.currentTimeMillis();
		if (now - doubleRequestsCleanUp > CleanUpTimeOut) {
			// Ok, cleanup old entries.
			Iterator<Map.Entry<String, Long>> itr = doubleRequests.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, Long> entry = itr.next();
				if (now - entry.getValue() > CleanUpTimeOut) {
					itr.remove();
				}
			}
			doubleRequestsCleanUp = now;
		}
	}	
}
