/*
 * Serves the long-poll side of the browser event channel. Each GET names an action in its query
 * string, which becomes a synchronous event sent to the "servlets.eventhandler" destination. The
 * string stored under "WebClientEventHandler" in the event result is written back as
 * text/javascript. doGet first rejects a malformed cbId, resolves the session and marks the
 * connection open in ConcurrentConnectionsTracer. It then dispatches to doPoll, doRegister or
 * doUnregister and marks the connection closed again. When cbId is present the reply is wrapped as
 * a call to that function, so it can be loaded as a script.
 */
package com.dalvelia.servlets.internal.eventhandler;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.event.ConcurrentConnectionsTracer;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The EventHandlerServlet is used as endpoint for web event handler.
 * The request may be a poll for events, the registration of a new handler or the unregistration.
 */
public class EventHandlerServlet extends DalveliaHttpServlet {

	public static final int pollingTime = 8000; 
	
	/**
	 * These ids are looked up by name once, when the class loads. WebClientEventHandler looks up
	 * the same three names and compares them with incoming event ids, so the names must match in
	 * both classes.
	 */
	protected static final int eventRegisterWebHandler   = EventManager.getEventId("registerWebHandler");
	protected static final int eventUnregisterWebHandler = EventManager.getEventId("unregisterWebHandler");
	protected static final int eventPollWebHandler 		 = EventManager.getEventId("pollWebHandler");

	// Callback names are JavaScript identifiers, optionally with member access and numeric indexes
	private static final Pattern CALLBACK_NAME = Pattern.compile(
			"[A-Za-z_$][A-Za-z0-9_$]*(?:\\[\\d+\\])*(?:\\.[A-Za-z_$][A-Za-z0-9_$]*(?:\\[\\d+\\])*)*");

	/**
	 * The whole string must match, so "app.onPoll" or "handlers[2].cb" pass while "alert(1)" or
	 * "a;b" fail.
	 */
	private static boolean isCallbackName(String name) {
		return CALLBACK_NAME.matcher(name).matches();
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());

		String cbId = commands.get("cbId");
		// Checking cbId first means a rejected request touches no session, tracer entry or event.
		if(cbId != null && !isCallbackName(cbId)){
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// The session id comes from the sId argument, then the If-Match header, then the servlet
		// session id. That last call creates an HTTP session when none exists.
		String sessionId = commands.containsKey("sId") ? commands.get("sId") :
							(req.getHeader("If-Match") != null) ? req.getHeader("If-Match") : req.getSession().getId() ;

		//Store access of the session
		ConcurrentConnectionsTracer.getInstance().open(sessionId);		
		EventManager man = EventManager.getInstance(sessionId);
		
		String action = commands.get("action");
		
		// A missing or unknown action sends no event and writes no body; only the tracer open and
		// close are recorded.
		if("poll".equals(action))
			doPoll(man, commands, resp);
		else if("register".equals(action)){
			//Pass the Host header on to the registration
			commands.put("Host", req.getHeader("Host"));
			// Host is put into the same map so doRegister reads it with the other arguments; it is
			// null when the request has no Host header.
			doRegister(man,commands, resp);
		}
		else if("unregister".equals(action))
			doUnregister(man, commands, resp);

		//Store access of the session
		ConcurrentConnectionsTracer.getInstance().close(sessionId);		

	}
	
	protected void doPoll(EventManager man, Map<String, String> commands, HttpServletResponse resp){
		
		String managerId = commands.get("mId");
		
		IEvent poll = man.createEvent(eventPollWebHandler);
		poll.setPayload(managerId);
		poll.setDestination(null, "servlets.eventhandler");
		// Blocks until the handler answers, which can take up to 8 seconds when no events are
		// queued, so this request thread stays busy that long.
		IResultInfo result = poll.sendSync();
		
		String jsonResult = (String)result.get("WebClientEventHandler");
		String callBackFunction = commands.get("cbId");

		// For example, cbId "app.onPoll" and reply "[]" give "app.onPoll([])"; without cbId the
		// bare JSON is written.
		String stringResult = (callBackFunction != null) ? (callBackFunction+"("+jsonResult+")") : jsonResult;

		writeSuccess(resp, stringResult);
	}

	protected void doRegister(EventManager man, Map<String, String> commands, HttpServletResponse resp){
		
		String path = commands.get("path");
		
		//The real sessionId is returned by the WebClientEventHandler 
        String managerId = commands.get("mId");
        String host = commands.get("Host");
		
		IEvent register = man.createEvent(eventRegisterWebHandler);
		// WebClientEventHandler.handleEvent reads this array as regInfo[0], [1] and [2] in this
		// order; path may hold several comma-separated paths.
		register.setPayload(new String[]{managerId, path, host});
		register.setDestination(null, "servlets.eventhandler");		
		
		IResultInfo result = register.sendSync();
		
		String jsonResult = (String)result.get("WebClientEventHandler");
		
		String callBackFunction = commands.get("cbId");
		
		String stringResult = (callBackFunction != null) ? (callBackFunction+"("+jsonResult+")") : jsonResult;

		//Record the connection type (with or without callback)
		ConcurrentConnectionsTracer.getInstance().type(man.getSessionId(), managerId, callBackFunction != null);
		
		writeSuccess(resp, stringResult);
	}


	protected void doUnregister(EventManager man, Map<String, String> commands, HttpServletResponse resp){
		
        String managerId   = commands.get("mId");
        String handlerId 	= commands.get("hId");
        
        //Process unregister, in which the managerId is obtained from the commands
        IEvent register = man.createEvent(eventUnregisterWebHandler);
        // A null handlerId (no hId argument) makes the handler drop the whole client context
        // instead of one handler. The sync result is not read, and "OK" is written in every case.
        register.setPayload(new String[]{managerId, handlerId});
        register.setDestination(null, "servlets.eventhandler");
        
        register.sendSync();
        writeSuccess(resp, "OK");
    }
	
	protected void writeSuccess(HttpServletResponse resp, String stringResult){
		try{
			resp.setContentType("text/javascript");
			resp.setHeader("Access-Control-Allow-Headers", "If-Match, content-type");
			writeDefaultHeader(resp);

			resp.setStatus(HttpServletResponse.SC_OK);
			resp.setContentLength(stringResult.length());
			
			PrintWriter print = resp.getWriter();
			print.write(stringResult);
			print.close();
		}catch(Throwable th){th.printStackTrace();}
	}
	
    /**
     * Answers CORS preflight requests so cross-origin callers may send the If-Match header that
     * doGet uses as a session id.
     */
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
    	
        try{
            resp.setHeader("Allow", "GET, HEAD, TRACE, OPTIONS");
            resp.setHeader("Access-Control-Allow-Origin", "*");
            
            resp.setHeader("Access-Control-Allow-Headers", "If-Match, content-type");
            resp.setContentLength(0);
            resp.setStatus(HttpServletResponse.SC_OK);
        }catch(Throwable th){th.printStackTrace();}
    }

    @Override
    public void destroy() {
    	System.out.println("EventHandlerServlet destroy called ...");
    	//Start event to shutdown all sessions
		IEvent e = EventManager.getInstance("ADMIN").createEvent(EventManager.getEventId("killAllSessions"));
		e.setDestination(null, "sessioncontroler");
		// Sent asynchronously, so destroy goes on to super.destroy without waiting for the
		// sessions to end.
		e.sendAsync();
    	
    	super.destroy();
    }
}
