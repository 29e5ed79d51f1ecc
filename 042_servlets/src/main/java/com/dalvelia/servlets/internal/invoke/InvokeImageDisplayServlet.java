/*
 * Handles the browser GET that opens the image display. After the access check it picks a session
 * id, ends any session already running under that id, builds load URLs through IIDComposer and
 * sends them asynchronously to the data handler. It replies with 404 when no URL could be built.
 * Otherwise it replies with the renderer page, read once and cached, with the session id written
 * into its hidden sId element.
 */
package com.dalvelia.servlets.internal.invoke;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.servlets.internal.wado.WadoServlet;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet will be invoked by the browser. It triggers loading of the
 * requested data and replies with the renderer page.
 */
public class InvokeImageDisplayServlet extends SecureServlet
{
  static protected final int eventLoadData = EventManager.getEventId("loadData");
  static protected final int eventLoadTriggered = EventManager.getEventId("loadTriggered");

  protected String rendererPage = null;
  protected IIDCfg cfg = null;
  
  /** Upon get it will send the renderer page for the session as reply.*/
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    writeDefaultHeader(resp);
    
    if (!checkAccess(req, resp, "imgdisp"))
      return;
    
    // The configuration is built on the first request and reused by later ones.
    if (cfg == null)
      cfg = new IIDCfg();
    
    Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
    // An explicit sId parameter overrides the HTTP session id.
    String sessionId = (commands.containsKey("sId")) ? commands.get("sId") : req.getSession().getId();
      
    // An active session with the same id is killed synchronously before a fresh manager is
    // obtained below.
    if (EventManager.isActive(sessionId))
    {
      System.out.println("{"+sessionId+"} Session already running. Killing session ...");
      IEvent kill = EventManager.getInstance("ADMIN").createEvent(EventManager.getEventId("killSession"));
      kill.setPayload(sessionId);
      kill.setDestination(null, "sessioncontroler");
      kill.sendSync();
    }
    
    EventManager man = EventManager.getInstance(sessionId);
    validateEventSession(man, req.getSession());
    List<String> loadUrls = new IIDComposer(man, cfg).createLoadUrl(commands);

    if (loadUrls.isEmpty())
    {
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    IEvent e = man.createEvent(eventLoadData);
    e.setPayload(loadUrls);
    e.setDestination(null, "ch.0.data.handler");
    e.sendAsync();
    
    String page = rendererPage;
    if (page == null)
    { // read once and cached, unless reading failed
      String url = req.getRequestURL().toString();
      // Keeps the scheme with its colon, for example "https:" for an https request URL.
      String prot = url.substring(0, url.indexOf(":")+1);
      page = WadoServlet.readRendererPage(prot, req.getLocalAddr(), req.getLocalPort());
      // An error page from the reader is used for this reply but not cached, so the next request
      // reads the page again.
      if (!page.startsWith("Internal Server Error: "))
        rendererPage = page;
    }
    
    IEvent trace = man.createEvent(eventLoadTriggered);
    trace.setPayload(req);
    trace.setDestination(null, "analytics");
    trace.sendAsync();
    
    // The id is HTML-escaped because it is inserted into the page. The replace takes effect only
    // when the page contains the empty sId div exactly as written.
    String sIdHtml = String.valueOf(sessionId).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    String renPage = page.replace("<div id=\"sId\" style=\"display:none;\"></div>", "<div id=\"sId\" style=\"display:none;\">"+sIdHtml+"</div>");
    resp.setContentType("text/html");
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.getWriter().write(renPage);
  }
}
