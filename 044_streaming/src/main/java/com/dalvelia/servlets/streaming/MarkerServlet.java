/*
 * Lets clients with marker access read and store markers for a session over the event bus. GET
 * sends a marker.handler.query event carrying fromId, which defaults to 0, to the EventManager
 * named by sId. It returns the markerList, wrapped as list, only when application/json is asked
 * for. POST with cmd=store forwards the JSON body as a marker.handler.store event and returns what
 * was stored. Validation failures log with the session id, then write the message and a 400
 * status.
 */
package com.dalvelia.servlets.streaming;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarkerServlet extends SecureServlet 
{
	protected static final String ProcessingHandlerPath = "neuro.processing";
	protected static final int 
		eventQuery = EventManager.getEventId("marker.handler.query"), 
		eventStore = EventManager.getEventId("marker.handler.store");
	
	// gets all markers from a given id on up
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	{
		writeDefaultHeader(resp);
		
		if(!checkAccess(req, resp, "marker")) 
			return;
		
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		String sId = commands.get("sId");
		if(sId == null)
		{
			// There is no session id yet, so the log uses a placeholder.
			errorCondition("????", resp, "Session ID (sId) is missing.", HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		String fromIdString = commands.get("fromId");
		if(fromIdString == null)
			fromIdString = "0";
		int fromId = -1;
		try
		{
			// Any integer is accepted, negatives included; for example, fromId=abc yields a 400.
			fromId = Integer.parseInt(fromIdString);
		}
		catch(NumberFormatException nfe)
		{
			errorCondition(sId, resp, "Invalid marker ID (fromId).", HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		IEvent queryEvent = EventManager.getInstance(sId).createEvent(eventQuery);
		queryEvent.setPayload(fromId);
		queryEvent.setDestination(null, "marker.handler");
		IResultInfo resInfo = queryEvent.sendSync();
		JSONArray markers = (JSONArray)resInfo.get("markerList");
		JSONObject resJsn = new JSONObject();
		resJsn.put("list", markers);

		handleResponse(req, resp, commands, resJsn);
	}

	protected void handleResponse(HttpServletRequest req, HttpServletResponse resp, Map<String, String> commands, JSONObject resJsn) throws IOException
	{
		// A contentType query parameter overrides the request's Content-Type header; for any value
		// other than application/json, nothing is written to the body.
		String contentType = commands.containsKey("contentType") ? commands.get("contentType") : req.getContentType();
		if("application/json".equals(contentType))
		{
			handleJSON(resp, resJsn);
		}
	}

	protected void handleJSON(HttpServletResponse resp, JSONObject resJsn) throws IOException
	{
		OutputStream out = resp.getOutputStream();
		String content = resJsn.toString();
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	{
		writeDefaultHeader(resp);
		
		if(!checkAccess(req, resp, "marker")) 
			return;
		
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		String sId = commands.get("sId");
		if(sId == null)
		{
			errorCondition("????", resp, "Session ID (sId) is missing.", HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		String cmd = commands.get("cmd");
		if("store".equals(cmd))
		{
			// The body is read whole and decoded with the platform charset before JSON parsing, so
			// invalid JSON throws out of doPost.
			byte[] content = FileUtils.readFile(req.getInputStream());
			JSONObject storeJsn = new JSONObject(new String(content));
			
			IEvent storeEvent = EventManager.getInstance(sId).createEvent(eventStore);
			storeEvent.setPayload(storeJsn);
			storeEvent.setDestination(null, "marker.handler");
			IResultInfo resInfo = storeEvent.sendSync();
			JSONObject resJsn = new JSONObject();
			JSONObject storedJsn = (JSONObject)resInfo.get("stored");
			// When the handler reports nothing stored, the reply is an empty object.
			if(storedJsn != null)
			{
				resJsn.put("result", storedJsn);
			}
			handleJSON(resp, resJsn);
			resp.setStatus(HttpServletResponse.SC_OK);
		}
		else
		{
			// unsupported command
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		return;
	}
	
	/**
	 * Logs the line as {sId} ClassName ERROR: msg, then sends msg as the body with the given
	 * status.
	 */
	protected void errorCondition(String sId, HttpServletResponse resp, String msg, int httpStatus) throws IOException 
	{
		System.out.println(new StringBuilder("{")
			.append(sId).append("} ")
			.append(getClass().getSimpleName())
			.append(" ERROR: ")
			.append(msg)
			.toString());
		resp.getOutputStream().write(msg.getBytes());
		resp.setStatus(httpStatus);
	}
}
