/*
 * Serves an admin-only HTML page showing the event registry and persistent state of one session's
 * event manager. The constructor loads a page template from the classpath once. Each GET fills the
 * template's two placeholders with those two dumps, each wrapped by processRegistry, and writes
 * the page as UTF-8.
 */
package com.dalvelia.servlets.internal.eventtrace;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.servlets.LoginCheck;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventTraceServlet extends DalveliaHttpServlet
{
  public EventTraceServlet()
  {
    try
    {
      byte[] b = new byte[4000];
      // The template is looked up relative to this class's package, and basePage keeps the bytes
      // returned by this one read, decoded with the platform default charset.
      InputStream is = getClass().getResourceAsStream("htmlpage.xml");
      int l = is.read(b);
      basePage = new String(b, 0, l);
      // The style block, tags included, is cut out of the template and kept in style.
      style = basePage.substring(basePage.indexOf("<style>"), basePage.indexOf("</style>")+"</style>".length());
    }
    catch (Throwable e)
    {
      // Any failure, such as a missing resource, is only printed, so basePage and possibly style
      // stay null.
      e.printStackTrace();
    }    
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
    if (!LoginCheck.checkAdmin(req, res))
      return;
    Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
    // The sId query value selects which session's event manager is inspected.
    String sessionId = commands.get("sId");
      
    EventManager man = EventManager.getInstance(sessionId);
    WeakReference<IEventHandlerProvider<? extends IEventHandler>> wR = man.getRegistry();
    String regInfo = wR.get().toString();
    String perInfo = man.getPersistent().toString();
    
    // The pieces are stitched together in template order, so [HAN] must come before [PER]; text
    // between the two placeholders is copied through unchanged.
    int hanStart = basePage.indexOf(TagHan);
    int hanEnd = hanStart+TagHan.length();
    int perStart = basePage.indexOf(TagPer);
    int perEnd = perStart+TagPer.length();
    StringBuffer buff = new StringBuffer();
    buff.append(basePage.substring(0, hanStart));
    buff.append(processRegistry(regInfo));
    buff.append(basePage.substring(hanEnd, perStart));
    buff.append(processRegistry(perInfo));
    buff.append(basePage.substring(perEnd));
    String content = buff.toString();
    
    res.setContentType("text/html;charset="+UTF8);
    writeDefaultHeader(res);
    res.setStatus(HttpServletResponse.SC_OK);
    try
    {
      OutputStream bOut = res.getOutputStream();
      bOut.write(content.getBytes(UTF8));
      bOut.flush();
      bOut.close();
    }
    catch (Throwable th)
    {
      th.printStackTrace();
    }
  }

  /** Wraps the registry dump into a preformatted HTML block, one line per entry. */
  protected String processRegistry(String reg)
  {
    // StringTokenizer skips empty tokens, so blank lines vanish: "a\n\nb" becomes
    // "<pre>a<br>b<br></pre>".
    StringTokenizer tok = new StringTokenizer(reg, "\n");
    StringBuffer buff = new StringBuffer();
    buff.append("<pre>");
    while(tok.hasMoreTokens())
    {
      buff.append(tok.nextToken());
      buff.append("<br>");
    }
    buff.append("</pre>");
    return buff.toString();
  }

  static public final String UTF8 = "UTF-8";

  /** Placeholders in the page template. */
  protected static final String TagHan = "[HAN]";
  protected static final String TagPer = "[PER]";

  protected String basePage;
  protected String style;
}
