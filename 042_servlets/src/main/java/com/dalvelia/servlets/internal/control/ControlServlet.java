/*
 * Takes load and show commands from the query string of GET and POST requests and forwards them as
 * events to a session's EventManager. That session is the caller's HTTP session id unless sId
 * names another. triggerLoad picks LoadXDS, LoadAWS or LoadDicom by the prefix of the load value.
 * triggerShow builds a show request and sends it through LoadEvent. Both then post an analytics
 * trace event on the channel. A JSON result is written as JavaScript; otherwise the reply is an
 * empty script when cbId is present, or a small HTML page.
 */
package com.dalvelia.servlets.internal.control;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ControlServlet extends SecureServlet {

    /**
     * Event ids are resolved from their names once, when the class loads.
     */
    public static final int eventLoadData           = EventManager.getEventId("loadData");
    public static final int eventLoadLight          = EventManager.getEventId("loadLightweight");
    public static final int eventLoadFull           = EventManager.getEventId("loadFullData");
    public static final int eventShowData           = EventManager.getEventId("showData");
    public static final int eventResize             = EventManager.getEventId("gui.resize");
    public static final int eventLoadTriggered      = EventManager.getEventId("loadTriggered");
    public static final int eventCheckPatID         = EventManager.getEventId("checkPatID");
    protected static final int eventKillSession     = EventManager.getEventId("killSession");
    protected static final int eventReconnectSession= EventManager.getEventId("reconnectSession");
    protected static final int eventToolsAvailable  = EventManager.getEventId("toolsAvailable");
    protected static final int eventIOCMActivate    = EventManager.getEventId("iocmActivate");

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        this.writeDefaultHeader(resp);
        final Map<String, String> commands   = ServletUtils.parseCommands(req.getQueryString());
        // the browser let display the event session sId (grantDisplay) shows its data (the gallery), loads nothing
        boolean display = commands.containsKey("show") && !commands.containsKey("load") && displayGranted(req, commands.get("sId"));
        // The access check is skipped only for a show without load when displayGranted accepts the
        // sId for this request.
        if(!display && !checkAccess(req, resp, "load")) return;

        JSONObject ret = null;

        if(commands.containsKey("load")) {
            ret = triggerLoad(commands, req.getSession().getId(), null, req);
        }

        // When both load and show are present both run, and the show result replaces the load
        // result in ret.
        if(commands.containsKey("show")) {
            ret = triggerShow(commands, req.getSession().getId(), null, req);
        }

        resp.setStatus(HttpServletResponse.SC_OK);
        if(ret != null) {
            resp.setContentType("text/javascript");
            resp.getWriter().write(ret.toString());
        } else if(commands.containsKey("cbId")) {
            resp.setContentType("text/javascript");
            resp.getWriter().write("");
        } else {
            resp.setContentType("text/html");
            resp.getWriter().write("<html><body>Control Servlet</body></html>");
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.writeDefaultHeader(resp);
        // POST has no display exemption, so it always requires the load access check.
        if(!checkAccess(req, resp, "load")) return;

        final Map<String, String> commands   = ServletUtils.parseCommands(req.getQueryString());

        // for the POST request: we handle some information via headers
        String load = req.getHeader("wadoURL");
        // Example: load=dicom with wadoURL header U becomes load "dicom:U". The studyUID and
        // seriesUID headers override sty and ser from the query.
        if(load != null)
            commands.put("load", commands.get("load") + ":" + load);
        String sty = req.getHeader("studyUID");
        if(sty != null)
            commands.put("sty", sty);
        String ser = req.getHeader("seriesUID");
        if(ser != null)
            commands.put("ser", ser);

        final InputStream in = req.getInputStream();
        StringBuffer content = new StringBuffer();
        byte buffer[] = new byte[1024];
        int read = 0;
        // The body is read in 1024-byte chunks and decoded with the platform default charset. Here
        // it is only logged and handed to the loaders.
        while((read = in.read(buffer)) != -1)
            content.append(new String(buffer, 0, read));
        String contentString = content.toString();

        JSONObject ret = null;

        if(commands.containsKey("load")) {
            ret = triggerLoad(commands, req.getSession().getId(), contentString, req);
        }

        if(commands.containsKey("show")) {
            ret = triggerShow(commands, req.getSession().getId(), contentString, req);
        }

        resp.setStatus(HttpServletResponse.SC_OK);
        if(ret != null) {
            resp.setContentType("text/javascript");
            resp.getWriter().write(ret.toString());
        } else if(commands.containsKey("cbId")) {
            resp.setContentType("text/javascript");
            resp.getWriter().write("");
        } else {
            resp.setContentType("text/html");
            resp.getWriter().write("<html><body>Control Servlet</body></html>");
        }
    }

    protected JSONObject triggerLoad(final Map<String, String> commands, final String defSessionId, final String contentString, final HttpServletRequest req) {
        // Without sId the event session is the caller's HTTP session id; without ch the channel is
        // "0".
        final String sessionId = commands.containsKey("sId") ? commands.get("sId") : defSessionId;
        final String desiredHP = commands.containsKey("hp") ? "hp=" + commands.get("hp") : null;
        final String chan      = commands.containsKey("ch") ? commands.get("ch") : "0";
        final String patUID    = commands.containsKey("patID") ? "pa=" + commands.get("patID") : null;
        final String tools     = commands.containsKey("tools") ? commands.get("tools") : null;
        final String iocm      = commands.containsKey("iocm") ? commands.get("iocm") : null;

        EventManager man = EventManager.getInstance(sessionId);
        validateEventSession(man, req.getSession());
        System.out.println("{" + sessionId + "} ControlServlet: " + req.getQueryString());
        if(contentString != null)
            System.out.println("{" + man.getSessionId() + "} POST content: " + contentString);
        // singlePatientCheck may return a different manager, so the tools, IOCM, load and trace
        // events all go to the one it returns.
        man = singlePatientCheck(man, commands, chan);

        if(tools != null)
            announceTools(man, tools);
        if(iocm != null)
            announceIOCM(man, chan, iocm);
        
        JSONObject ret = null;

        if(commands.containsKey("load")) {
        	final String loadUrl = commands.get("load");
            // Prefix dispatch: "xdsi..." goes to LoadXDS, "aws..." or "medakte..." to LoadAWS, and
            // anything else to LoadDicom.
            if(loadUrl.startsWith("xdsi"))
            	ret = new LoadXDS().triggerLoad(man, commands, desiredHP, patUID, loadUrl, contentString, req, chan);
            else if(loadUrl.startsWith("aws") || loadUrl.startsWith("medakte"))
            	ret = new LoadAWS().triggerLoad(man, commands, desiredHP, patUID, loadUrl, contentString, req, chan);
            else
            	ret = new LoadDicom().triggerLoad(man, commands, desiredHP, patUID, loadUrl, contentString, req, chan);
        }

        // send trace event here
        IEvent trace = man.createEvent(eventLoadTriggered);
        // The whole request object is the payload of the trace event, sent asynchronously to the
        // channel's analytics destination after the load request.
        trace.setPayload(req);
        trace.setDestination(null, "ch." + chan + ".analytics");
        trace.sendAsync();

        return ret;
    }

    /**
     * Unlike triggerLoad, this neither runs the single-patient check nor announces tools or IOCM,
     * and its result comes from LoadEvent.sendLoad with eventShowData.
     */
    protected JSONObject triggerShow(final Map<String, String> commands, final String defSessionId, final String contentString, final HttpServletRequest req) {
        final String sessionId = commands.containsKey("sId") ? commands.get("sId") : defSessionId;
        final String desiredHP = commands.containsKey("hp") ? "hp=" + commands.get("hp") : null;
        final String chan      = commands.containsKey("ch") ? commands.get("ch") : "0";

        final EventManager man = EventManager.getInstance(sessionId);
        validateEventSession(man, req.getSession());
        System.out.println("{" + sessionId + "} ControlServlet: " + req.getQueryString());
        if(contentString != null)
            System.out.println("{" + man.getSessionId() + "} POST content: " + contentString);

        // Example: show=S, studyUID=1 and objectUID=3 give "show=S&sty=1&ins=3". The short keys
        // sty, ser and ins win over the long ones.
        String loadUrl = "show=" + commands.get("show");

        String styUid = commands.get("sty");
        if(styUid == null)
            styUid = commands.get("studyUID");
        if(styUid != null)
            loadUrl += "&sty=" + styUid;

        String seriesUid = commands.get("ser");
        if(seriesUid == null)
            seriesUid = commands.get("seriesUID");
        if(seriesUid != null)
            loadUrl += "&ser=" + seriesUid;

        String insUid = commands.get("ins");
        if(insUid == null)
            insUid = commands.get("objectUID");
        if(insUid != null)
            loadUrl += "&ins=" + insUid;

        Object payload = null;
        // With hp=2 the payload becomes the list [loadUrl, "hp=2"]; otherwise it is the bare
        // string.
        if(desiredHP != null) {
            List<String> loadUrls = new ArrayList<String>(2);
            loadUrls.add(loadUrl);
            loadUrls.add(desiredHP);
            payload = loadUrls;
        } else {
            payload = loadUrl;
        }

        JSONObject ret = LoadEvent.sendLoad(man, eventShowData, chan, payload, commands);

        // send trace event here
        IEvent trace = man.createEvent(eventLoadTriggered);
        trace.setPayload(req);
        trace.setDestination(null, "ch." + chan + ".analytics");
        trace.sendAsync();

        return ret;
    }

    protected EventManager singlePatientCheck(EventManager man, Map<String, String> commands, String chan) {
        String singlePatMode = commands.get("singlePat");
        // Only singlePat=replace together with a patID goes on; every other case returns the
        // manager unchanged.
        if(singlePatMode == null) return man;
        if(!"replace".equals(singlePatMode)) return man;
        String patId = commands.get("patID");
        if(patId == null) {
            System.out.println("{" + man.getSessionId() + "} WARN: singlePat parameter used, but no patID parameter present: " + commands);
            return man;
        }
        // check if pat id is different
        IEvent e = man.createEvent(eventCheckPatID);
        e.setPayload(patId);
        e.setDestination(null, "ch." + chan + ".data.handler");
        IResultInfo res = e.sendSync();
        // A true answer under the key loadrequesthandler keeps the current session.
        boolean equal = (Boolean)res.get("loadrequesthandler");
        if(equal) return man;

        // different pat id => separate session
        IEvent reconEve = man.createEvent(eventReconnectSession);
        reconEve.setDestination(null, "servlets.eventhandler");
        reconEve.sendSync();

        IEvent reconRen = man.createEvent(eventReconnectSession);
        reconRen.setDestination(null, "ch." + chan + ".gui.handler");
        reconRen.sendSync();

        String sId = man.getSessionId();
        IEvent kill = EventManager.getInstance("ADMIN").createEvent(eventKillSession);
        kill.setPayload(sId);
        kill.setDestination(null, "sessioncontroler");
        kill.sendSync();
        // The manager is looked up again under the same id, so later events use whatever the
        // registry holds after the kill.
        return EventManager.getInstance(sId);
    }
    
    protected void announceTools(EventManager man, String tools) {
    	IEvent toolsAvail = man.createEvent(eventToolsAvailable);
    	toolsAvail.setPayload(tools);
    	// Marked persistent and sent synchronously, so it finishes before triggerLoad goes on to
    	// the load events.
    	toolsAvail.setPersistent(true);
    	toolsAvail.setDestination(null, "tools.available");
    	toolsAvail.sendSync();
    }

    protected void announceIOCM(final EventManager man, final String chan, final String mode) {
    	IEvent toolsAvail = man.createEvent(eventIOCMActivate);
    	toolsAvail.setPayload(mode);
    	toolsAvail.setPersistent(true);
    	// Same pattern as announceTools, but addressed to the channel's data handler and carrying
    	// the iocm mode.
    	toolsAvail.setDestination(null, "ch." + chan + ".data.handler");
    	toolsAvail.sendSync();
    }

    @Override
    public void destroy() {
        System.out.println("ControlServlet destroy called ...");
        // Asks the session controller, asynchronously, to kill all sessions before the servlet is
        // taken down.
        IEvent e = EventManager.getInstance("ADMIN").createEvent(EventManager.getEventId("killAllSessions"));
        e.setDestination(null, "sessioncontroler");
        e.sendAsync();
        super.destroy();
    }
}
