/*
 * Answers task queries as JSON, with the access check, command parsing and Msg success/failure
 * wrapping used by the other servlets under /ihe/cmd/. countSuccess takes a date range and counts
 * the entries in the per-day subfolders, named by ISO date, of every success folder listed by
 * TasksManager.
 */
package com.dalvelia.ihe.servlets.internal;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.ihe.service.dicomproxy.TasksManager;
import com.dalvelia.thirdparty.json.Msg;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TasksServlet extends SecureServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		writeDefaultHeader(resp);
		if (!checkAccess(req, resp, "tasks"))
			return;
	
		resp.setContentType("text/html;charset=UTF-8"); 

		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		if (commands.isEmpty())
			commands = new HashMap<String, String>();
		JSONObject res = null;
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
		if ("list".equals(cmd)) {
			return handleList(commands);
		} else if ("countSuccess".equals(cmd)) {
			return handleCountSuccess(commands);
		}
		// A missing cmd is shown as "null". Any unknown command throws, and doGet turns that into
		// a failed message.
		throw new RuntimeException("Command \"" + escapeHtml(String.valueOf(cmd)) + "\" not available.");
	}

	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	protected JSONObject handleList(Map<String, String> commands) {
		JSONObject list = new JSONObject();
		list.put("tasks", "TODO");
		return list;
	}

	protected JSONObject handleCountSuccess(Map<String, String> commands) {
		TasksManager tm = TasksManager.getInstance();
		List<File> succFolders = tm.getSuccessFolders();
		String f = commands.get("from");
		String t = commands.get("to");
		// Both dates must be ISO yyyy-MM-dd. A missing or malformed one throws and becomes a
		// failed reply.
		LocalDate fr = LocalDate.parse(f);
		LocalDate to = LocalDate.parse(t);
		// The range is capped at 1000 days and must not run backwards. Equal dates give 0 days and
		// a count of 0.
		long duration = fr.until(to, ChronoUnit.DAYS);
		if (duration > 1000) {
			throw new RuntimeException("Range too long: " + fr + " - " + to);
		}
		if (duration < 0) {
			throw new RuntimeException("Invalid Range:  " + fr + " - " + to);
		}
		long count = 0;
		// to is exclusive: a three-day range checks three dated folders under each success folder
		// and adds the number of entries in each one that exists.
		for (LocalDate date=fr; date.isBefore(to); date = date.plusDays(1)) {
			String dt = date.toString();
			for (int i=0; i<succFolders.size(); i++) {
				File check = new File(succFolders.get(i).getAbsolutePath() + File.separator + dt);
				if (check.exists()) {
					count += check.list().length;
				}
			}
		}
		JSONObject list = new JSONObject();
		list.put("count", count);
		return list;
	}
}
