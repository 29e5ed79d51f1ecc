/*
 * Turns GET requests on a studies/series/instances path into a synchronous query event and writes
 * back the handler's reply. After the header and access checks, the query string becomes a command
 * map. parseLevel then adds UIDs and a query level taken from the path, and the original path and
 * query string are stored as well. The map is sent to "query.handler" on the QUERY event manager.
 * The reply under "queryhandler" decides the response: status "s" equal to "success" writes
 * content "c" with 200, and anything else writes reason "r" with 500.
 */
package com.dalvelia.query.servlets.internal;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Query/Retrieve Service Class
 * 
 */
public class QidoServlet extends SecureServlet
{

	protected static final int eventQuery = EventManager.getEventId("query");

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// /node/classes/studies
		// /node/classes/studies/UID()
		// /node/classes/studies/UID(PAT)/series
		// /node/classes/studies/UID(PAT)/series/UID(SER)
		// /node/classes/studies/UID(PAT)/instances
		// /node/classes/studies/UID(PAT)/instances/UID(IMG)

		writeDefaultHeader(resp);
		// Returns at once when access for "query" is refused, so no event is created.
		if (!checkAccess(req, resp, "query")) return;
		resp.setContentType("text/html;charset=UTF-8");

		// query parameters passed as commands to the query handler
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());

		// Swaps an empty parsed map for a new HashMap before entries are added below.
		if (commands.isEmpty()) commands = new HashMap<>();

		// Runs after the query string is parsed, so path-derived keys overwrite query parameters
		// of the same name.
		parseLevel(req.getPathInfo(), commands);

		// store the original request path and query string
		commands.put("origQidoReq", req.getPathInfo() + "?" + req.getQueryString());

		IEvent queryEvent = EventManager.getInstance("QUERY").createEvent(eventQuery);
		queryEvent.setPayload(commands);
		queryEvent.setDestination(null, "query.handler");

		IResultInfo resInfo = queryEvent.sendSync();

		JSONObject res = (JSONObject)resInfo.get("queryhandler");
		String status = (res != null) ? res.getString("s") : null;
		if ("success".equals(status)) {
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getWriter().write(res.get("c").toString());
		} else {
			String reason = (res != null) ? res.getString("r") : null;
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.getWriter().write(reason);
		}
	}

	/**
	 * Reads path tokens in pairs (level, value); a pair whose level is studies, series or
	 * instances stores the value as that level's UID, while a lone last token sets
	 * QueryRetrieveLevel. For "/node/classes/studies/1.2/series", the pair node,classes is
	 * ignored, studies,1.2 gives StudyInstanceUID=1.2, and the lone series gives
	 * QueryRetrieveLevel=SERIES; an odd-length prefix shifts the pairing.
	 */
	private void parseLevel(String path, Map<String, String> commands)
	{
		StringTokenizer tok = new StringTokenizer(path, "/");
		while (tok.hasMoreTokens()) {
			String level = tok.nextToken();
			if (tok.hasMoreTokens()) {
				String uid = tok.nextToken();
				if (level.equals("studies"))
					commands.put("StudyInstanceUID", uid);
				else if (level.equals("series"))
					commands.put("SeriesInstanceUID", uid);
				else if (level.equals("instances"))
					commands.put("SOPInstanceUID", uid);
			} else {
				if (level.equals("studies"))
					commands.put("QueryRetrieveLevel", "STUDY");
				else if (level.equals("series"))
					commands.put("QueryRetrieveLevel", "SERIES");
				else if (level.equals("instances"))
					commands.put("QueryRetrieveLevel", "IMAGE");
			}
		}
	}

}
