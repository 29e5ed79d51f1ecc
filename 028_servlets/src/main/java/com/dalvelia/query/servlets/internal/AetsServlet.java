/*
 * Answers a GET by sending an "aets" event synchronously to the "query.handler" destination and
 * writing back the content of the handler's reply.
 */
package com.dalvelia.query.servlets.internal;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AetsServlet extends SecureServlet {

    protected static final int eventAETs = EventManager.getEventId("aets");

    @Override
       protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	       writeDefaultHeader(resp);
	       // The default header goes out first. checkAccess has already answered the request when
	       // it returns false.
	       if(!checkAccess(req, resp, "aets")) return;
	       
	       resp.setContentType("text/html;charset=UTF-8");
	       IEvent queryEvent = EventManager.getInstance("QUERY").createEvent(eventAETs);
	       queryEvent.setDestination(null, "query.handler");
	       // sendSync blocks until the handler has produced its result.
	       IResultInfo resInfo = queryEvent.sendSync();
	       // The handler's reply is a JSON object with status "s" and content "c". Any status
	       // other than "success" becomes a 500 response whose body is the status text.
	       JSONObject res = (JSONObject) resInfo.get("queryhandler");
               String status = res.getString("s");
               if("success".equals(status)) {
           	   resp.setStatus(HttpServletResponse.SC_OK);
		   resp.getWriter().write(res.get("c").toString());
               } else {
                   resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		   resp.getWriter().write(status);
               }
       }
}
