/*
 * Serves a worklist over HTTP after an access check. GET forwards the parsed query-string commands
 * as a synchronous query event to the worklist handler and renders the reply as raw JSON or as
 * HTML rows spliced into a template. POST forwards a JSON body as an add, modify or remove event
 * and returns the reply as JSON. Both paths read the reply from the result key "worklisthandler"
 * and substitute an "unavailable" message when it is absent. In the reply, "s" selects the HTML
 * status, "c" carries the rows and "r" the failure reason.
 */
package com.dalvelia.servlets.streaming;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.thirdparty.json.Msg;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.servlets.ServletUtils;
import com.dalvelia.utils.string.ChS;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorklistServlet extends SecureServlet {

	/**
	 * Event ids are looked up by name once, when the class loads, and are shared by doGet and the
	 * POST commands.
	 */
	protected static final int eventQuery    = EventManager.getEventId("query");
	protected static final int eventAdd      = EventManager.getEventId("add");
	protected static final int eventModify   = EventManager.getEventId("modify");
	protected static final int eventRemove   = EventManager.getEventId("remove");

	/**
	 * Loaded from the class-path resource worklist.html on the first HTML render and then reused
	 * by every instance, since the field is static.
	 */
	protected static String worklistHtmlTemplate;
	/**
	 * Holds the list from the most recent query whose result carried one; a query without it
	 * leaves the previous list in place.
	 */
	protected List<?> currentWorklist;
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException  {
		writeDefaultHeader(resp);
		if(!checkAccess(req, resp, "worklist")) {
			return;
		}
		
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());

		// The event goes to the worklist.handler destination, and sendSync is followed directly by
		// reading its result.
		IEvent queryEvent = EventManager.getInstance("WORKLIST").createEvent(eventQuery);
		queryEvent.setPayload(commands);
		queryEvent.setDestination(null, "worklist.handler");

		IResultInfo resInfo = queryEvent.sendSync();

		JSONObject resJsn = (JSONObject)resInfo.get("worklisthandler");
		List<?> resDcm = (List<?>)resInfo.get("worklisthandler.res");
		if(resDcm!=null) {
			currentWorklist = resDcm;
		}
		// A missing reply becomes an "unavailable" message, which handleHtml turns into status 503
		// with no body.
		if(resJsn==null) {
			resJsn = Msg.createUnavailable();
		}
		
		handleResponse(req, resp, commands, resJsn);
	}

	protected void handleResponse(HttpServletRequest req, HttpServletResponse resp, Map<String, String> commands, JSONObject resJsn) throws IOException {
		// A contentType command in the query string overrides the request's Content-Type header;
		// anything other than exactly application/json, including null, falls through to HTML.
		String contentType = commands.containsKey("contentType") ? commands.get("contentType") : req.getContentType();
		if("application/json".equals(contentType)) {
			handleJSON(resp, resJsn);
		}
		else {
			handleHtml(resp, resJsn);
		}
	}

	protected void handleJSON(HttpServletResponse resp, JSONObject resJsn) throws IOException {
		OutputStream out = resp.getOutputStream();
		String content = resJsn.toString();
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	protected void handleHtml(HttpServletResponse resp, JSONObject resJsn) throws IOException {
		// Only "success" reads the "c" array; any status other than success or unavailable must
		// carry an "r" reason, which is written as the 500 body.
		String status = resJsn.getString("s");
		if("success".equals(status)) {
			resp.setStatus(HttpServletResponse.SC_OK);
			handleHtmlContent(resp, resJsn.getJSONArray("c"));
		}
		else if("unavailable".equals(status)) {
			resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
		else {
			String reason = resJsn.getString("r"); 
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.getWriter().write(reason);
		}
	}

	protected void handleHtmlContent(HttpServletResponse resp, JSONArray queryRes) throws IOException {
		if(worklistHtmlTemplate==null) {
			// The null check is unsynchronized, so concurrent first requests may each load the
			// template, and the last assignment is kept.
			worklistHtmlTemplate = new String(FileUtils.readFile(this.getClass().getClassLoader().getResourceAsStream("worklist.html")), ChS.UTF8);
		}
		StringBuilder buf = new StringBuilder();
		for(int i=0; i<queryRes.length(); i++) {
			JSONObject entry = queryRes.getJSONObject(i);

			// Each lookup yields the first value under the given tag key, or an empty string when
			// it is absent, so missing fields render as empty cells.
			String pname = getValue(entry, "00100010");
			String sex   = getValue(entry, "00100040");
			String date  = getValue(entry, "00100030");
			String desc  = getValue(entry, "00400007");

			pname = formatName(pname);
			date  = formatDate(date);
			
			// The row index serves as both the element id and the argument to selectPat, so it
			// matches the entry's position in the handler's array.
			String id = Integer.toString(i);
			buf.append("\t\t\t<div id=\"" + id + "\" class=\"patient\" onclick=\"selectPat(" + id + ")\">\n");
			buf.append("\t\t\t\t<div class=\"text\" style=\"width: 250px\">" + escapeHtml(pname) + "</div>\n");
			buf.append("\t\t\t\t<div class=\"text\" style=\"width:  50px\">" + escapeHtml(sex)   + "</div>\n");
			buf.append("\t\t\t\t<div class=\"text\" style=\"width: 150px\">" + escapeHtml(date)  + "</div>\n");
			buf.append("\t\t\t\t<div class=\"text\" style=\"width: 300px\">" + escapeHtml(desc)  + "</div>\n");
			buf.append("\t\t\t</div>\n");
		}
		// Rows replace every [CONTENT] marker in the template; a template without the marker is
		// sent unchanged.
		String content = worklistHtmlTemplate.replace("[CONTENT]", buf.toString());
		OutputStream out = resp.getOutputStream();
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	// Escapes worklist values before they are placed into the HTML page
	private String escapeHtml(String text) {
		// Each of the five markup characters is swapped for its entity, e.g. Tom & "Jo" becomes
		// Tom &amp; &quot;Jo&quot;; all other characters pass through.
		StringBuilder sb = new StringBuilder(text.length());
		for(int i=0; i<text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '&':  sb.append("&amp;");  break;
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&#39;");  break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}

	private String getValue(JSONObject entry, String code) {
		// Turns a null from getVal into an empty string, so the formatting and escaping steps
		// never see null.
		String val = getVal(entry, code);
		if(val==null) {
			return "";
		}
		return val;
	}
	
	private String getVal(JSONObject obj, String code) {
		JSONObject valObj = obj.optJSONObject(code);
		if(valObj==null) {
			return null;
		}
		// A missing tag object, a missing "Value" array and an empty array all yield null.
		JSONArray valArr = valObj.optJSONArray("Value");
		if(valArr==null) {
			return null;
		}
		if(valArr.length()==0) {
			return null;
		}
		Object obj2 = valArr.get(0);
		// An object entry is reduced to its "Alphabetic" string; any other entry is returned as it
		// is, cast to String.
		if(obj2 instanceof JSONObject) {
			obj2 = ((JSONObject)obj2).getString("Alphabetic");
		}
		return (String)obj2;
	}

	private String formatName(String pName) {
		// Splits on ^ and keeps the first two tokens, e.g. DOE^JOHN^A becomes DOE, JOHN; names
		// without ^ are returned unchanged.
		if(pName.contains("^")) {
			StringTokenizer tok = new StringTokenizer(pName, "^");
			String family = null;
			String given = null; 
			if(tok.hasMoreTokens()) {
				family = tok.nextToken();
			}
			if(tok.hasMoreTokens()) {
				given = tok.nextToken();
			}
			return family + ", " + given;
		}
		return pName;
	}

	private String formatDate(String date) {
		// Values shorter than YYYYMMDD (e.g. a missing birth date) are shown as they are
		if(date.length()<8) {
			return date;
		}
		// Reorders YYYYMMDD to DD.MM.YYYY, e.g. 19800215 becomes 15.02.1980; characters past the
		// eighth are dropped.
		return date.substring(6,8) + "." + date.substring(4,6) + "." + date.substring(0,4);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException  {
		writeDefaultHeader(resp);
		if(!checkAccess(req, resp, "worklist")) {
			return;
		}
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		
		// The cmd query parameter picks the event. Each known command sends the body to sendEvent
		// and writes the reply as JSON, while an unknown or absent cmd gets status 400 with no
		// body.
		String cmd = commands.get("cmd"); 
		if("add".equals(cmd)) {
			// The body is decoded as UTF-8, matching the UTF-8 output.
			String content = new String(FileUtils.readFile(req.getInputStream()), ChS.UTF8);
			JSONObject resJsn = sendEvent(eventAdd, content);
			handleJSON(resp, resJsn);
			resp.setStatus(HttpServletResponse.SC_OK);
		}
		else if("modify".equals(cmd)) {
			String content = new String(FileUtils.readFile(req.getInputStream()), ChS.UTF8);
			JSONObject resJsn = sendEvent(eventModify, content);
			handleJSON(resp, resJsn);
			resp.setStatus(HttpServletResponse.SC_OK);
		}
		else if("remove".equals(cmd)) {
			String content = new String(FileUtils.readFile(req.getInputStream()), ChS.UTF8);
			JSONObject resJsn = sendEvent(eventRemove, content);
			handleJSON(resp, resJsn);
			resp.setStatus(HttpServletResponse.SC_OK);
		}
		else {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
	
	/**
	 * The content must parse as a JSON object or the constructor throws before any event is sent;
	 * a null handler result is returned as an "unavailable" message.
	 */
	protected static JSONObject sendEvent(int eventId, String content) {
		// Unlike doGet, only the JSON reply is read here, so add, modify and remove do not update
		// currentWorklist.
		IEvent queryEvent = EventManager.getInstance("WORKLIST").createEvent(eventId);
		queryEvent.setPayload(new JSONObject(content));
		queryEvent.setDestination(null, "worklist.handler");

		IResultInfo resInfo = queryEvent.sendSync();

		JSONObject resJsn = (JSONObject)resInfo.get("worklisthandler");
		if(resJsn==null) {
			resJsn = Msg.createUnavailable();
		}
		return resJsn;
	}
}
