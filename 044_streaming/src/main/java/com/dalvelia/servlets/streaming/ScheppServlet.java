/*
 * Turns GET commands into events for the Schepp receiver and returns the receiver's JSON reply.
 * doGet checks access and reads cmd and sId from the query string. It sends start, status, end and
 * finish through sendEvent on the event manager of that session id. config goes to the "ADMIN"
 * instance, and backup hands the whole response to Backup. sendEvent returns either the receiver's
 * answer or a failure object, tagged with the session id, and doGet writes it as UTF-8; a missing
 * or unknown command ends early with a plain-text 400.
 */
package com.dalvelia.servlets.streaming;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This servlet implements the HTTP API to start receiving samples with the Perpedes 
 * Streaming. Basically it's forwarding the call to the scheppreceiver object using
 * events.
 * 
 *  GET: cmd=start
 *       - returns identifier to use for other commands
 *       
 *       cmd=config
 *       - change some configuration options
 *       
 *       cmd=status&sId=SCHEPP_[timestamp]_[randomnumber]
 *       - return the status of the Perpedes connector
 *       
 *       cmd=end&sId=SCHEPP_[timestamp]_[randomnumber]
 *       - end the schepp session
 *       
 *       cmd=finish&sId=SCHEPP_[timestamp]_[randomnumber]
 *       - end the schepp session and let the session time out
 *       
 *       cmd=backup
 *       - run a backup
 * */
@SuppressWarnings("serial")
public class ScheppServlet extends SecureServlet {
	
	

	
	/**
	 * Ids are looked up by name once, when the class loads, and every request shares them.
	 */
	protected static final int eventRecordingStart 	= EventManager.getEventId("recording.start");
	protected static final int eventRecordingStatus = EventManager.getEventId("recording.status");
	protected static final int eventRecordingEnd	= EventManager.getEventId("recording.end");
	protected static final int eventAccessConfig	= EventManager.getEventId("accessConfig");
	protected static final int eventSetSessionTimeout = EventManager.getEventId("setSessionTimeout");

	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		writeDefaultHeader(resp);
		if (!checkAccess(req, resp, "schepp")) return;
		
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		String cmd = commands.get("cmd");
		String sId = commands.get("sId");
		
		if (cmd==null) {
			errorCondition(sId!=null?sId:"????", resp, "Command parameter (cmd) is missing.", 400);
			return;
		}
		JSONObject resJsn = null;
		
		if ("start".equals(cmd)) {
			// A client may pass its own id. Otherwise one is built from the current time and a
			// random number below 100000, in the form SCHEPP_<millis>_<0..99999>.
			if (sId==null) sId = "SCHEPP_"+System.currentTimeMillis()+"_"+new Random().nextInt(100000);
			resJsn = sendEvent(sId, eventRecordingStart, commands);
		}
		else if ("status".equals(cmd)) {
			if (sId==null) {
				// Without a session id no event is sent. The failure object is still written with
				// status 200 and has no sId field.
				resJsn = createError("Session id missing.");
			}
			else {
				resJsn = sendEvent(sId, eventRecordingStatus, commands);
			}
		}
		else if ("end".equals(cmd)) {
			if (sId==null) {
				resJsn = createError("Session id missing.");
			}
			else {
				resJsn = sendEvent(sId, eventRecordingEnd, commands);
			}
		}
		else if ("finish".equals(cmd)) {
			if (sId==null) {
				resJsn = createError("Session id missing.");
			}
			else {
				resJsn = sendEvent(sId, eventRecordingEnd, commands);
			}
			// use setSessionTimeout
			if (sId!=null) {
				// After the synchronous end, a timeout of 0 goes asynchronously to the session
				// controller of the same session, so the request does not wait for it.
				IEvent timeout = EventManager.getInstance(sId).createEvent(EventManager.getEventId("setSessionTimeout"));
				timeout.setPayload(new Long(0L));
				timeout.setDestination(null, "sessioncontroler");
				timeout.sendAsync();
			}
		}
		else if ("config".equals(cmd)) {
			// Configuration is not bound to a recording session, so it always goes to the fixed
			// "ADMIN" event manager instance.
			resJsn = sendEvent("ADMIN", eventAccessConfig, commands);
		}
		else if ("backup".equals(cmd)) {
			// Backup writes its own response, so the shared JSON output below is skipped.
			Backup.doBackup(resp, commands);
			return;
		}
		else {
			errorCondition(sId!=null?sId:"????", resp, "Unknown command: "+cmd, 400);
			return;
		}
		OutputStream out = resp.getOutputStream();
		String content = resJsn.toString();
		out.write(content.getBytes("UTF-8"));
		out.close();
		
		resp.setStatus(200);
	}
	
	
	/**
	 * Builds the failure reply, with "s" set to "failed" and "r" to the reason, e.g.
	 * {"s":"failed","r":"Session id missing."}.
	 */
	protected static JSONObject createError(String msg) {
		JSONObject jo = new JSONObject();
		jo.put("s", "failed");
		jo.put("r", msg);
		return jo;
	}
	
	
	/**
	 * Sends the command map synchronously to "receiver.schepp" and takes what the handler stored
	 * under "scheppreceiver". If nothing was stored, the reply becomes {"s":"failed","r":"Not
	 * available."}. The session id is then added to whichever object is returned.
	 */
	protected static JSONObject sendEvent(String sId, int eventId, Map<String, String> commands) {
		IEvent e = EventManager.getInstance(sId).createEvent(eventId);
		e.setPayload(commands);
		e.setDestination(null, "receiver.schepp");
		IResultInfo resInfo = e.sendSync();
		JSONObject resJsn = (JSONObject)resInfo.get("scheppreceiver");
		if (resJsn==null) resJsn = createError("Not available.");
		resJsn.put("sId", sId);
		return resJsn;
	}

	
	/**
	 * Logs the message with the session id, or "????" when none was given, then writes it as the
	 * plain-text body and sets the given status.
	 */
	protected void errorCondition(String sId, HttpServletResponse resp, String msg, int httpStatus) throws IOException{
		System.out.println("{"+sId+"} ScheppServlet Streaming ERROR: "+msg);
		resp.getOutputStream().write(msg.getBytes());
		resp.setStatus(httpStatus);
	}
	
}
