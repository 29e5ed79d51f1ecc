package com.dalvelia.servlets.internal.event;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.event.ConcurrentConnectionsTracer;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.ICallbackHandler;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.utils.Base64;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The EventServlet is used as endpoint for ajaxified clients. Every request is turned into an
 * event carrying the request payload. Async events return to the client immediately; for sync
 * and callback sends the client receives the result as JSON. The payload is read from the HTTP
 * argument <code>ePayload</code> (or the request body for POST) and is parsed as JSON when the
 * <code>isJson</code> argument is <code>true</code>. The event is identified by the logical
 * event id in the HTTP argument <code>eId</code>.
 */
public class EventServlet extends SecureServlet {

	// This event is used to check access for some sessions 
	protected static final int accessLocationEvent 	   = EventManager.getEventId("accessLocation");

	// This event is used to interrupt the active web handler poll
	protected static final int eventInterruptPollWebHandler = EventManager.getEventId("interruptPollWebHandler");

	// Callback names are JavaScript identifiers, optionally with member access and numeric indexes
	private static final Pattern CALLBACK_NAME = Pattern.compile(
			"[A-Za-z_$][A-Za-z0-9_$]*(?:\\[\\d+\\])*(?:\\.[A-Za-z_$][A-Za-z0-9_$]*(?:\\[\\d+\\])*)*");

	/**
	 * The whole name must match, because it is written in front of the JSON result as a function
	 * call. An example that passes is app.cbs[2].done; app.cb() does not.
	 */
	private static boolean isCallbackName(String name) {
		return CALLBACK_NAME.matcher(name).matches();
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		//Parse all commands from the URL
		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		Object payload = commands.get("ePayload");

		String isJson = commands.get("isJson");
		// When isJson is true, ePayload must be present, since a null p makes replaceAll throw.
		// Only the escapes %7B and %7D are turned back into braces before tokenizing.
		if(isJson != null && isJson.equals("true")){
			String p = (String)payload;
			p = p.replaceAll("%7B", "{");
			p = p.replaceAll("%7D", "}");
			JSONTokener tok = new JSONTokener(p);
			payload = tok.nextValue();
			String timeStamp = commands.get("timestamp");
			// The server time in milliseconds is added only to a JSON object payload, and it
			// replaces any timestamp key the client sent.
			if("true".equals(timeStamp) && payload instanceof JSONObject){
				((JSONObject)payload).put("timestamp", System.currentTimeMillis()); 
			}
		}

		handleEventRequest(req, resp, commands, payload);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
		String mode = commands.get("mode");
		Object obj = null;
		try{
			if((mode != null) && mode.equals("multipart")){
				obj = parseMultiPart(req);
			} else {
				obj = parseSinglePart(req);
			}
		}catch(Throwable th){
			// Any failure while reading the body, including malformed JSON, ends the request here
			// without setting a status or writing a body.
			System.out.println("A client has disconnected from the session while communication was in progress. (info)");
			return;
		}

		handleEventRequest(req, resp, commands, obj);
	}

	protected Object parseSinglePart(HttpServletRequest req) throws IOException {
		//The request body holds the JSON payload
		InputStream in = req.getInputStream();
		JSONTokener tok = new JSONTokener(new InputStreamReader(in, "UTF-8"));
		Object obj = tok.nextValue();
		in.close();
		return obj;
	}

	protected Object parseMultiPart(HttpServletRequest req) throws IOException {
		try {
			ServletFileUpload upload = new ServletFileUpload();

			// Parse the request
			FileItemIterator itr = upload.getItemIterator(req);
			while (itr.hasNext()) {
				FileItemStream item = itr.next();

				// Only the first part named file[] is read, and later parts are never reached.
				// Null is returned when there is no such part or parsing fails.
				if (item.getFieldName().equals("file[]") ) {
					//The first uploaded file is returned Base64 encoded
					InputStream in = item.openStream();
					byte[] content = FileUtils.readFile(in);
					in.close();
					return new String(Base64.encode(content));
				} 
			} 
		} catch (FileUploadException fue) {
			fue.printStackTrace();
		}
		return null;
	}

	protected void handleEventRequest(HttpServletRequest req, HttpServletResponse resp, Map<String, String> commands, Object ePayload) throws ServletException, IOException {

		// The session id comes from the sId argument first, then the If-Match header, and
		// otherwise from the container session, which getSession() creates if none exists.
		String sessionId = commands.containsKey("sId") ? commands.get("sId") :
			(req.getHeader("If-Match") != null) ? req.getHeader("If-Match") : req.getSession().getId() ;

			//Store access of the session
			ConcurrentConnectionsTracer.getInstance().event(sessionId);		
			EventManager man = EventManager.getInstance(sessionId);

			String eId 		 	 = commands.get("eId");
			String eDest  		 = commands.get("eDest");
			String eSend 		 = commands.get("eSend");
			String eDiscard 	 = commands.get("eDiscard");
			String ePersist 	 = commands.get("ePersist");

			//Debugging of the client javascript
			if(eDest != null && eDest.equals("logging")){
				// Logging requests are answered before the cbId check and checkAccess. With
				// eId=sId the resolved session id is written back as plain text.
				if("sId".equals(eId)){
					responseHeader(resp);
					resp.setStatus(HttpServletResponse.SC_OK);
					resp.setContentLength(sessionId.length());
					resp.getWriter().write(sessionId);
					return;
				}
				System.out.println("{"+sessionId+"} Client: "+ePayload);
				responseHeader(resp);
				resp.setStatus(HttpServletResponse.SC_OK);
				return;
			}

			String cbId = commands.get("cbId");
			if(cbId != null && !isCallbackName(cbId)){
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			int eventId = EventManager.getEventId(eId);

			// Only accessLocation events skip checkAccess and validateEventSession. On denial
			// nothing more is written here.
			if(eventId != accessLocationEvent){
				boolean answer = checkAccess(req, resp, "display", man);
				if(!answer){
					//Access denied, quit here   
					return;
				}
				//Check if the session is still valid
				validateEventSession(man, req.getSession());
			}

			IEvent e = man.createEvent(eventId);
			e.setPayload(ePayload);
			e.setDestination(null, eDest);

			// A missing or unknown eDiscard value gives Single.
			EventDiscardInfo discard = EventDiscardInfo.Single;
			if("Start".equals(eDiscard))
				discard = EventDiscardInfo.Start;
			else if("Progress".equals(eDiscard))
				discard = EventDiscardInfo.Progress;
			else if("End".equals(eDiscard))
				discard = EventDiscardInfo.End;

			e.setDiscardInfo(discard);
			if(ePersist != null && ePersist.equals("true"))
				e.setPersistent(true);

			IResultInfo result = null;
			// With sync, this thread blocks in sendSync. With callback, it blocks in
			// waitForResult. Any other or missing eSend sends async and answers 200 with an empty
			// body.
			if("sync".equals(eSend)){
				result = e.sendSync();
			}else if("callback".equals(eSend)){
				ServletCallback callback = new ServletCallback(sessionId);
				e.sendAsync(callback);
				result = callback.waitForResult();

			} else {
				e.sendAsync();
				responseHeader(resp);
				resp.setStatus(HttpServletResponse.SC_OK);
				return;
			}

			// A null result, for example when the session went inactive during waitForResult,
			// produces no body.
			if(result != null){

				String callBackFunction = commands.get("cbId");		
				//interrupt the active poll before the response is sent to the client
				if(callBackFunction != null){
					// This wakes the long poll waiting in WebClientEventHandler.doPoll for this
					// session, so the client can act on the callback response.
					IEvent interrupt = man.createEvent(eventInterruptPollWebHandler);
					interrupt.setDestination(null, "servlets.eventhandler");
					interrupt.sendAsync();
				}

				JSONArray jsonResult = buildResult(result);

				// With cbId app.cb and a result of a=1, the body is app.cb([{"k":"a","v":1}]).
				String stringResult = (callBackFunction != null) ? (callBackFunction+"("+jsonResult.toString()+")") : jsonResult.toString();

				responseHeader(resp);
				resp.setStatus(HttpServletResponse.SC_OK);
				resp.setContentLength(stringResult.length());
				resp.getWriter().write(stringResult);
			}

	}

	/**
	 * One instance is created per callback request. handleCallback may run on another thread and
	 * wakes waitForResult through this object's monitor.
	 */
	protected static class ServletCallback implements ICallbackHandler {

		protected String sessionId;
		protected IResultInfo result; 

		public ServletCallback(String sessionId) {
			this.sessionId = sessionId;
		}
		public void handleCallback(IEvent event, IResultInfo result) {
			this.result = result;
			synchronized(this){
				notify();
			}
		}

		//Waits until the callback delivered a result or the session is no longer active
		public synchronized IResultInfo waitForResult(){
			try {
				// The loop ends on a non-null result or once the session is inactive. Each wait is
				// capped at 100 s, so an inactive session is noticed after at most that long. An
				// interrupt returns the current result, which may be null.
				while(result == null && EventManager.isActive(sessionId)){
					long waiting = System.currentTimeMillis();
					wait(100000);
					waiting = System.currentTimeMillis() - waiting; 
					if(waiting > 2000)
						System.out.println("waited in  ServletCallback: "+waiting);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

    /**
     * Only JSON objects and arrays, String, Integer, Long, Double and Boolean values are sent.
     * Other values are dropped. Each entry becomes {"k":key,"v":value} in entrySet order.
     */
    protected JSONArray buildResult(IResultInfo result){
        JSONArray content = new JSONArray();
        Iterator<Map.Entry<String, Object>> itr = result.entrySet().iterator();
        while(itr.hasNext()){
            Map.Entry<String, Object>  entry = itr.next();
            String key = entry.getKey();
            Object obj = entry.getValue();
            if(obj instanceof JSONObject  || obj instanceof JSONArray || obj instanceof String 
            || obj instanceof Integer 	  || obj instanceof Long 	  || obj instanceof Double || obj instanceof Boolean)
            	add(content, key, obj);
        }

        return content;
    }
    
    protected void add(JSONArray a, String k, Object o) {
        try{
            JSONObject entry = new JSONObject();
            entry.put("k", k);
            entry.put("v", o);
            a.put(entry);
        }catch(Throwable th){th.printStackTrace();}
    }

	protected void responseHeader(HttpServletResponse resp) {
		resp.setContentType("text/javascript");
		resp.setHeader("Pragma", "no-cache");
		resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		resp.setHeader("Access-Control-Allow-Origin", "*");
		// If-Match is allowed cross-origin because it carries the session id when sId is absent.
		resp.setHeader("Access-Control-Allow-Headers", "If-Match, content-type");
	}

	@Override
	public void destroy() {
		System.out.println("EventServlet destroy called ...");
		//Start event to shutdown all sessions
		IEvent e = EventManager.getInstance("ADMIN").createEvent(EventManager.getEventId("killAllSessions"));
		e.setDestination(null, "sessioncontroler");
		e.sendAsync();
		super.destroy();
	}
}
