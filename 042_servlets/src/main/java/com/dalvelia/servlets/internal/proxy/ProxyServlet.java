/*
 * Forwards GET requests whose path continues after "proxy/" to a backend base URL chosen by the
 * next path segment. It then relays the backend's status, headers and body back to the client. The
 * key-to-URL map is fetched through a synchronous queryConfig event on the first request and kept
 * in a field for every later request. Each request is checked by leavesBasePath before any
 * connection is opened, so a path with a ".." segment never reaches the backend.
 */
package com.dalvelia.servlets.internal.proxy;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProxyServlet extends DalveliaHttpServlet {

  protected static final int queryConfigEvent = EventManager.getEventId("queryConfig");
	
  /**
   * Maps the first path segment after "proxy/" to a backend base URL; stays null until initMapping
   * has run.
   */
  protected Map<String, String> mapping;


  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    if(mapping == null)
      initMapping();
  
    String clientReq = req.getRequestURI() + (req.getQueryString() != null ? "?" + req.getQueryString() : "");
    // Everything after the first "proxy/" is kept, query included: for
    // "/app/proxy/media/img/a.png?x=1" clientPath is "media/img/a.png?x=1" and clientKey below is
    // "media".
    String clientPath = clientReq.substring(clientReq.indexOf("proxy/") + "proxy/".length());
    String clientKey = clientPath.substring(0, clientPath.indexOf("/"));
     
    String clientUrl = mapping.get(clientKey);

    // Only the part after the key is checked, so "media/../x" or an encoded "media/%2e%2e/x" is
    // refused with 400 before the target URL is built.
    if(leavesBasePath(clientPath.substring(clientKey.length()))) {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    
    String proxyDest = clientUrl + clientPath.substring(clientKey.length());
    String reqUrl = req.getRequestURL().toString();
    proxyDest = proxyDest.replace("[prot]", reqUrl.substring(0, reqUrl.indexOf(':') + 1));

    URL proxyUrl = new URL(proxyDest);
    HttpURLConnection conn = (HttpURLConnection) proxyUrl.openConnection();
    conn.setConnectTimeout(3000);
    conn.setReadTimeout(3000);
    conn.setRequestMethod("GET");
    
    Enumeration<String> headerNames = req.getHeaderNames();
    // Every client header is copied onto the backend request, with the one value per name that
    // getHeader returns.
    while(headerNames.hasMoreElements()) {
      String name = headerNames.nextElement();
      String value = req.getHeader(name);
      conn.setRequestProperty(name, value);
    }

    conn.connect();
    
    Map<String, List<String>> header = conn.getHeaderFields();
    Iterator<Map.Entry<String, List<String>>> iterator = header.entrySet().iterator();
    while(iterator.hasNext()) {
      Map.Entry<String, List<String>> e = iterator.next();
      // HttpURLConnection reports the status line under a null key, which is skipped; only the
      // first value of each response header is passed on.
      if(e.getKey() != null) 
        resp.addHeader(e.getKey(), e.getValue().get(0));
    }

    int status = conn.getResponseCode();
    // A 304 has no body, so the status is set and the copy loop is never entered.
    if(status == HttpServletResponse.SC_NOT_MODIFIED) {
      resp.setStatus(status);
      return;
    }

    resp.setStatus(status);
    // For 400 and above the body comes from getErrorStream, which can be null when the backend
    // sent none; then only status and headers go out.
    InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
    if(in == null)
      return;
    OutputStream out = resp.getOutputStream();
    byte[] buffer = new byte[32768]; // 32KB
    int read = 0;
    while(read != -1) {
      read = in.read(buffer);
      if(read != -1)
        out.write(buffer, 0, read);
    }
    in.close();
    out.close();
  }


  /**
   * Returns true when the path, with its query removed and percent-decoded, has a ".." segment
   * between slashes or backslashes, ignoring ";" parameters and surrounding blanks; "/a/..;x/b"
   * yields segment "..", so true. A malformed escape such as "%zz" makes URLDecoder throw and also
   * counts as true.
   */
  private static boolean leavesBasePath(String path) throws IOException {
    int query = path.indexOf('?');
    if(query >= 0)
      path = path.substring(0, query);
    String decoded;
    try {
      decoded = URLDecoder.decode(path, "UTF-8");
    } catch(IllegalArgumentException e) {
      return true;
    }
    for(String segment : decoded.split("[/\\\\]")) {
      int param = segment.indexOf(';');
      if(param >= 0)
        segment = segment.substring(0, param);
      if(segment.trim().equals(".."))
        return true;
    }
    return false;
  }


  /**
   * Asks "cfg.handler" for "plugins.[proxy,url]" and turns each returned [key, url] pair into a
   * map entry; the re-check after taking the lock keeps concurrent first requests from loading it
   * twice.
   */
  private synchronized void initMapping() {
    if(mapping != null) return;

    IEvent mappingEvent = EventManager.getInstance("ADMIN").createEvent(queryConfigEvent);
    mappingEvent.setPayload("plugins.[proxy,url]");
    mappingEvent.setDestination(null, "cfg.handler");
    
    IResultInfo resInfo = mappingEvent.sendSync();
    List<String[]> res = (List<String[]>) resInfo.get("plugins.[proxy,url]");
    
    Map<String, String> newMapping = new HashMap<String, String>();
    for(int i = 0; i < res.size(); i++) {
      String[] pair = res.get(i);
      if(pair[0] == null)
        continue;

      String key = pair[0];
      String url = pair[1];
      url = url.substring(0, url.lastIndexOf("/"));
      url = url.replace("[host]", "localhost");

      newMapping.put(key, url);
    }
    // Assigned once the whole map is built; any later call returns at the null check above.
    mapping = newMapping;
  }

}
