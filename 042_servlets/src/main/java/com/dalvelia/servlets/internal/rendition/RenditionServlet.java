/*
 * Serves cached renditions over HTTP. The sId and rId query parameters select a session's
 * EventManager and a rendition, which is fetched with a synchronous accessRendition event sent to
 * "servlet.rendition". The bytes are written whole, or, for MP4 video, as a 206 partial response
 * sized from the Range header.
 */
package com.dalvelia.servlets.internal.rendition;

import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.utils.servlets.ServletUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RenditionServlet extends DalveliaHttpServlet {

  protected static final int eventAccessRendition = EventManager.getEventId("accessRendition");
  /**
   * Upper bound on the bytes sent in one partial response.
   */
  protected static final int MaxBytes = 1024*1024; /*1 MB*/


  /**
   * Expects the query parameters sId (session id) and rId (rendition id).
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());

    String sId= commands.get("sId");
    String rId = commands.get("rId");
    
    // When the id is no longer cached, the handler's reply holds an error image and no content
    // type, which then takes the full-content path.
    IEvent renServ = EventManager.getInstance(sId).createEvent(eventAccessRendition);
    renServ.setPayload(Integer.parseInt(rId));
    renServ.setDestination(null, "servlet.rendition");
    IResultInfo res = renServ.sendSync();
    byte [] data = (byte[])res.get("rendition");
    String contentType = (String)res.get("contentType");
    
    resp.setContentType(contentType);
    // Lets browsers reuse the response for one hour and lets any origin read it.
    resp.setDateHeader("Expires", System.currentTimeMillis() + 60*60*1000);//1h
    resp.setHeader("Access-Control-Allow-Origin", "*");
    
    if("video/mp4".equals(contentType)) 
      handlePartialContent(req, resp, data);
    else
      handleFullContent(req, resp, data);
  }


  protected void handleFullContent(HttpServletRequest req, HttpServletResponse resp, byte[] data) throws IOException {
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.getOutputStream().write(data);
  }


  /**
   * Only the start offset of "bytes=N-" is read; any end value is ignored and at most MaxBytes
   * from the start are sent. With 3,000,000 bytes and "bytes=2500000-", length is min(1048576,
   * 500000) = 500000 and Content-Range is "bytes 2500000-2999999/3000000". Without a Range header,
   * or with a start that is not a number such as "bytes=-500", the whole array is sent, still with
   * status 206.
   */
  protected void handlePartialContent(HttpServletRequest req, HttpServletResponse resp, byte[] data) throws IOException {
    int firstByte = 0;
    int lastByte = data.length - 1;
    int contentLength = data.length;

    String range = req.getHeader("Range");

    if(range != null) {
      int bytesIndex = range.indexOf("bytes=");
      int dashIndex = range.indexOf("-");
      
      if(bytesIndex >= 0 && dashIndex >= 0) {
        String start = range.substring(bytesIndex + "bytes=".length(), dashIndex);

        try {
          int from = Integer.parseInt(start);
          int length = Math.min(MaxBytes, data.length - from);
          
          firstByte = from;
          lastByte = from + length - 1;
          contentLength = length;
            
        } catch (NumberFormatException e) { /*NOT A NUMBER*/ }
      }
    }

    resp.setHeader("Content-Range", new StringBuilder()
                                          .append("bytes ")
                                          .append(firstByte)
                                          .append("-")
                                          .append(lastByte)
                                          .append("/")
                                          .append(data.length)
                                          .toString());
    
    resp.setContentLength(contentLength);   
    resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
    resp.getOutputStream().write(data, firstByte, contentLength);
  }
}
