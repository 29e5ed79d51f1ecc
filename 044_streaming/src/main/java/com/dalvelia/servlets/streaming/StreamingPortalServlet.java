/*
 * Long-polling servlet that reports which streaming session is current and can stop it. The
 * constructor stores the newest instance in a static field, through which beginDisplay and
 * endDisplay reach begin and end. Those update currentSession and wake a request waiting on sync.
 * doGet either ends the current recording or, unless first=true, waits up to ten seconds for such
 * a change and then returns the session id.
 */
package com.dalvelia.servlets.streaming;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.servlets.LoginCheck;
import com.dalvelia.utils.string.ChS;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Portal-Servlet to display the state of the streaming and 
 * perpedes connector. The servlet does not provide 
 * any content. It just informs the client about streaming state changes
 * and can end the current recording session.
 * 
 * */
@SuppressWarnings("serial")
public class StreamingPortalServlet extends DalveliaHttpServlet {

	protected static final int eventRecordingEnd 	= EventManager.getEventId("recording.end");

	/**
	 * Calls made before any servlet has been constructed are dropped by the null checks below.
	 */
	protected static StreamingPortalServlet instance;
	
	
	public static void beginDisplay(String sId) {
		if (instance != null) instance.begin(sId);
	}
	

	public static void endDisplay(String sId) {
		if (instance != null) instance.end(sId);
	}

	
	// members
	protected String currentSession = null;
	protected Object sync = new Object();
	
	
	public StreamingPortalServlet() {
		instance = this;
	}
	
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		if (!LoginCheck.checkUser(req, resp)) return;
		writeDefaultHeader(resp);
		
		String qr = req.getQueryString();
		// Only the end of the query string is compared, so "x=1&session=stop" also stops the
		// session.
		if (qr != null && qr.endsWith("session=stop")) {
			// end streaming session
			if (currentSession==null) {
				// 304 tells the client that no session is running, so nothing changed.
				resp.setStatus(304);
				return;
			}
			// Sends recording.end with an empty command map to the Schepp receiver of the current
			// session and waits for it to finish.
			IEvent e = EventManager.getInstance(currentSession).createEvent(eventRecordingEnd);
			e.setPayload(Collections.emptyMap());
			e.setDestination(null, "receiver.schepp");
			e.sendSync();
			resp.setStatus(200);
			return;
		}
		boolean first = (qr != null && qr.endsWith("first=true"));
		
		// wait for status change
		try {
			if (!first) {
				synchronized (sync) {
					try {
						// The wait ends on a notify from begin or end, or after ten seconds;
						// either way the current state is returned.
						sync.wait(10*1000L);
					}
					catch(InterruptedException e) {}
				}
			}
			
			// return current session id
			JSONObject msg = new JSONObject();
			// org.json drops a key that is put with null, so with no session the body is just {}.
			msg.put("sId", currentSession);
			OutputStream out = resp.getOutputStream();
			out.write(msg.toString().getBytes(ChS.UTF8));
			out.close();
			resp.setStatus(200);
		}
		catch(Exception e) {
			e.printStackTrace();
			resp.getOutputStream().write(e.toString().getBytes(ChS.UTF8));
			resp.setStatus(500);
		}
	}
	
	
	protected void begin(String sId) {
		// The first session wins; any later begin is ignored until end clears it.
		if (currentSession != null) return;
		currentSession = sId;
		synchronized(sync) {
			sync.notify();
		}
	}

	
	protected void end(String sId) {
		// Only the session currently shown can clear it; ends for other ids are ignored.
		if (currentSession == null || !currentSession.equals(sId)) return;
		currentSession = null;
		synchronized(sync) {
			sync.notify();
		}
	}
}
