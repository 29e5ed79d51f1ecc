/*
 * Answers monitoring queries from the web client with JSON. doGet checks access for "monitor",
 * parses the query string into a command map and hands it to handleRequest, which picks poll,
 * info, status or telemetry by the cmd value. Each handler reads trace and telemetry data from the
 * Monitor singleton, and poll also adds the telemetry block. Success or failure is marked through
 * Msg, and the reply is sent with status 200 in both cases.
 */
package com.dalvelia.ihe.servlets.internal;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.common.servlets.telemetry.SystemTelemetry;
import com.dalvelia.ihe.service.monitor.Monitor;
import com.dalvelia.thirdparty.json.Msg;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MonitorServlet extends SecureServlet {

	/**
	 * Created on the first telemetry request and reused for later ones.
	 */
	protected SystemTelemetry telemetry;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		writeDefaultHeader(resp);
		if (!checkAccess(req, resp, "monitor"))
			return;
	
		resp.setContentType("text/html;charset=UTF-8"); 

		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		if (commands.isEmpty())
			commands = new HashMap<String, String>();
		JSONObject res = null;
		// Any Throwable from a handler, including unknown commands and unparsable numbers, becomes
		// a failed message instead of an error status.
		try {
			res = handleRequest(commands);
			Msg.addSuccess(res);
		} catch (Throwable th) {
			res = Msg.createFailed(th.getMessage());
		}
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().write(res.toString());
	}
	
	protected JSONObject handleRequest(Map<String, String> commands) {
		String cmd = commands.get("cmd");
		if ("poll".equals(cmd)) {
			return handlePoll(commands);
		} else if ("info".equals(cmd)) {
			return handleInfo(commands);
		} else if ("status".equals(cmd)) {
			return getStatus();
		} else if ("telemetry".equals(cmd)) {
			return getTelemetry();
		}
		// String.valueOf shows a missing cmd as "null". The name is HTML-escaped because the reply
		// is sent as text/html.
		throw new RuntimeException("Command \"" + escapeHtml(String.valueOf(cmd)) + "\" not available.");
	}

	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	protected JSONObject handlePoll(Map<String, String> commands) {
		Monitor mon = Monitor.getInstance();

		JSONObject res = new JSONObject();
		String latestAssocId = commands.get("latestTraceId");
		// latestTraceId must parse as a long; otherwise the NumberFormatException becomes a failed
		// reply.
		if (latestAssocId != null && !latestAssocId.isEmpty()) {
			res.put("new", mon.pollTraces(Long.parseLong(latestAssocId)));
		}
		
		String pendingIds = commands.get("pendingIds");
		if (pendingIds != null && !pendingIds.isEmpty()) {
			res.put("pen", mon.updateTraces(fromCommaSeparated(pendingIds)));
		}
		
		res.put("tel", getTelemetry());
		
		return res;
	}

	protected JSONObject handleInfo(Map<String, String> commands) {
		JSONObject res = new JSONObject();
		String s = commands.get("src");
		List<Monitor.TelSrc> srcs = Monitor.getInstance().getTelemetrySources();
		for (int i=0; i<srcs.size(); i++) {
			Monitor.TelSrc src = srcs.get( i );
			// Without src, every source is listed; with src, only the source with that exact key
			// is listed, or none.
			if (s == null || src.key.equals(s))
				res.put(src.key, src.src.getExtendedInfo());
		}
		return res;
	}
	
	/**
	 * Splits on commas into a set, so repeats collapse: "3,7,3" gives {3,7}, and "5" skips the
	 * loop and gives {5}.
	 */
	protected Set<Long> fromCommaSeparated(String cs) {
		Set<Long> ret = new HashSet<>();
		int idxFr = 0;
		int idxTo = cs.indexOf(',');
		while (idxTo > 0) {
			ret.add(Long.parseLong(cs.substring(idxFr, idxTo))); 
			idxFr = idxTo + 1;
			idxTo = cs.indexOf(',', idxFr);
		}
		ret.add(Long.parseLong(cs.substring(idxFr, cs.length())));
		return ret;
	}
	
	protected JSONObject getStatus() {
		JSONObject msg = new JSONObject();
		List<Monitor.TelSrc> srcs = Monitor.getInstance().getTelemetrySources();
		for (int i=0; i<srcs.size(); i++) {
			msg.put(srcs.get(i).key, srcs.get(i).src.getValue());
		}
		return msg;
	}
	
	protected JSONObject getTelemetry() {
		if (telemetry == null)
			telemetry = new SystemTelemetry();
		JSONObject msg = new JSONObject();
		msg.put("cpu", telemetry.getCPULoad());
		msg.put("cpa", telemetry.getCPUAvail());
		msg.put("mem", telemetry.getMemLoad());
		// Integer division to megabytes, e.g. 3,221,225,472 bytes gives 3072.
		msg.put("mea", telemetry.getMemAvail() / 1024 / 1024); // MB
		// The same per-source values that getStatus returns are added next to the system figures,
		// keyed by source key.
		List<Monitor.TelSrc> srcs = Monitor.getInstance().getTelemetrySources();
		for (int i=0; i<srcs.size(); i++) {
			msg.put(srcs.get(i).key, srcs.get(i).src.getValue());
		}
		return msg;
	}
}
