/*
 * HTTP entry point for a streaming application. A GET with a query parameter is forwarded as a
 * stream.query event to the "WORKLIST" event manager, and the recorder's JSON reply is returned;
 * any other GET gets 501. A POST needs an sId and a quoted boundary in its Content-Type. It hands
 * the request body to StreamingReceiverGtec, which reads the multipart parts and raises their
 * events. Failures are reported as plain text through errorCondition.
 */
package com.dalvelia.servlets.streaming;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.thirdparty.json.Msg;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This servlet implements the HTTP API. A streaming application can send a
 * multi-part mime request to transfer meta data and binary data.
 * */
@SuppressWarnings("serial")
public class StreamingServlet extends SecureServlet {

	private static final String BoundaryField = "boundary=\"";
	
	protected static final int eventStreamingQuery = EventManager.getEventId("stream.query");
	
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		writeDefaultHeader(resp);
		if (!checkAccess(req, resp, "streaming")) return;
		
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		if (commands.containsKey("query")) {
			handleStreamingQuery(req, resp, commands);
		}
		else {
			resp.setStatus(501);
		}
	}
	
	
	protected void handleStreamingQuery(HttpServletRequest req, HttpServletResponse resp, Map<String, String> commands) throws IOException {
		// Queries are not tied to a recording session, so they use the fixed "WORKLIST" instance.
		IEvent query = EventManager.getInstance("WORKLIST").createEvent(eventStreamingQuery);
		query.setPayload(commands);
		query.setDestination(null, "streaming.neuro");
		IResultInfo resInfo = query.sendSync();
		JSONObject resJsn = (JSONObject)resInfo.get("streamingrecorder");
		// When no handler stored a reply under "streamingrecorder", a standard unavailable message
		// is sent instead.
		if (resJsn==null) resJsn = Msg.createUnavailable();
		OutputStream out = resp.getOutputStream();
		String content = resJsn.toString();
		out.write(content.getBytes("UTF-8"));
		out.close();
		
		resp.setStatus(200);
	}

	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		writeDefaultHeader(resp);
		if (!checkAccess(req, resp, "streaming")) return;
		
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		String sId = commands.get("sId");
		if (sId == null) {
			errorCondition("????", resp, "Session ID is missing", 400);
			return;
		}
		// the boundary is taken from the quoted boundary field of the content type
		String contentType = req.getContentType();
		// Only a quoted value is found. For multipart/mixed; boundary="abc" the boundary is abc,
		// while an unquoted boundary=abc is reported as missing.
		int idxFr = contentType != null ? contentType.indexOf(BoundaryField) : -1;
		if (idxFr<0) {
			errorCondition(sId, resp, "Boundary is missing", 400);
			return;
		}
		idxFr += BoundaryField.length();
		int idxTo = contentType.indexOf('"', idxFr);
		String boundary = contentType.substring(idxFr, idxTo);
		// start receiver
		InputStream in = req.getInputStream();
		try {
			StreamingReceiverGtec recv = new StreamingReceiverGtec(sId, in, boundary);
			// receive returns only after the closing boundary, so the whole upload is processed
			// within this request.
			recv.receive();
			resp.setStatus(200);
		}
		catch(EOFException eof) {
			 // A body cut off early counts as a client error with 400; any other failure gets 500.
			 errorCondition(sId, resp, "Unexpected EOF reached\n"+eof, 400);
			 eof.printStackTrace();
		}
		catch(Exception e) {
			 errorCondition(sId, resp, e.toString(), 500);
			 e.printStackTrace();
		}
	}
	
	
	protected void errorCondition(String sId, HttpServletResponse resp, String msg, int httpStatus) throws IOException{
		System.out.println("{"+sId+"} Streaming ERROR: "+msg);
		resp.getOutputStream().write(msg.getBytes());
		resp.setStatus(httpStatus);
	}
}
