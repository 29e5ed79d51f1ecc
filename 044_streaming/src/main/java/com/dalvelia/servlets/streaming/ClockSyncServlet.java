/*
 * Exposes clock sync over HTTP to callers with streaming access. cmd=query reports when the
 * request arrived, the OS date, the perpedes-derived date and when the reply was built. cmd=sync
 * runs a clock sync and returns an empty JSON object, and any other command gets 501.
 */
package com.dalvelia.servlets.streaming;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.thirdparty.json.Msg;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ClockSyncServlet extends SecureServlet 
{
	/**
	 * Millisecond formatter shared across requests; formatDate locks it because SimpleDateFormat
	 * is not thread-safe.
	 */
	protected static SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");

	private static String formatDate(Date date)
	{
		synchronized(formatter)
		{
			return formatter.format(date);
		}
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Taken first, so va-rec does not include the access check or the OS date command.
		Date received = new Date();
		writeDefaultHeader(resp);

		if(!checkAccess(req, resp, "streaming")) 
			return;
		
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		String cmd = commands.get("cmd");
		if("query".equals(cmd))
			handleQuery(req, resp, commands, received);
		else if("sync".equals(cmd))
			handleSync(req, resp, commands);
		else
			resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
		return;
	}

	protected void handleQuery(HttpServletRequest req, HttpServletResponse resp, Map<String, String> commands, Date received) throws IOException
	{
		JSONObject ret = new JSONObject();
		ret.put("va-rec", formatDate(received));
		JSONObject resJsn = Msg.createSuccess(ret);
		OutputStream out = resp.getOutputStream();
		
		Date os = ClockSync.readOSDate();
		// This call also starts or renews the perpedes sync thread, so pp-tim is missing until ten
		// samples have arrived.
		Date pp = ClockSync.readPerpedesDate();
		
		if(os != null)
			ret.put("os-tim", formatDate(os));
		if(pp != null)
			ret.put("pp-tim", formatDate(pp));
		ret.put("va-res", formatDate(new Date()));

		String content = resJsn.toString();
		out.write(content.getBytes("UTF-8"));
		out.close();
		resp.setStatus(HttpServletResponse.SC_OK);
	}

	protected void handleSync(HttpServletRequest req, HttpServletResponse resp, Map<String, String> commands) throws IOException
	{
		// Blocks for at least the two-second wait inside syncClock before it responds.
		ClockSync.syncClock();
		
		OutputStream out = resp.getOutputStream();
		String content = new JSONObject().toString();
		out.write(content.getBytes("UTF-8"));
		out.close();
		resp.setStatus(HttpServletResponse.SC_OK);
	}
}
