/*
 * Answers icon requests with a live capture of a session's display, a static icon from
 * IconProvider, or 404 when neither is available. doGet parses size, MIME type and name from the
 * query and tries doDynamicRendition first. That method asks the session synchronously whether a
 * capture is possible and only then requests one. The static lookup runs only when it returns
 * null.
 */
package com.dalvelia.servlets.internal.icon;

import com.dalvelia.common.icons.IconProvider;
import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.utils.servlets.ServletUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IconServlet extends DalveliaHttpServlet
{
  static protected final int eventSecondaryCapture = EventManager.getEventId("secondaryCapture");
  static protected final int eventSecondaryCapturePossible = EventManager.getEventId("secondaryCapturePossible");

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {    
    // A request without a query string behaves like one with no parameters, so every lookup below
    // yields null.
    Map<String, String> commands = (req.getQueryString() != null) ? ServletUtils.parseCommands(req.getQueryString()) : null;
    if (commands == null)
      commands = Collections.emptyMap();
    
    String columns = commands.get("columns");
    String rows = commands.get("rows");
    // columns and rows take precedence, with width and height read only as fallbacks. A value that
    // is not an integer makes parseInt throw, and -1 marks a dimension that was not requested.
    if (columns == null)
      columns = commands.get("width");
    if (rows == null)
      rows = commands.get("height");
    int width = (columns != null) ? Integer.parseInt(columns) : -1;
    int height = (rows != null) ? Integer.parseInt(rows) : -1;
    String mimeType = commands.get("mimetype");
    String name = commands.get("nm");
    
    if (name == null)
      name = "servlets.logo";
    
    // mimeType is passed by value, so the JPEG default chosen inside doDynamicRendition does not
    // reach this method, and the content type set below applies its own default.
    byte[] renderedIcon = doDynamicRendition(commands, mimeType, width, height);
    
    if (renderedIcon != null)
    {
      writeDefaultHeader(resp);
      resp.setContentType((mimeType != null) ? mimeType : "image/jpeg");
      resp.setStatus(HttpServletResponse.SC_OK);
      resp.getOutputStream().write(renderedIcon);
      return;
    }
    
    IconProvider.IconResource icon = IconProvider.getInstance().getIcon(name, mimeType, width, height, commands);
    
    if (icon != null)
    {
      writeStaticHeader(resp);
      resp.setContentType(icon.mimeType);
      resp.setStatus(HttpServletResponse.SC_OK);
      resp.getOutputStream().write(icon.img);
      return;
    }
    
    writeStaticHeader(resp);
    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
  }
  
  /** Renders a secondary capture of the session's display, or returns null if none is possible. */
  protected byte[] doDynamicRendition(Map<String, String> commands, String mimeType, int width, int height) throws IOException
  {
    // Unrequested dimensions become 64, so the size entry below is filled even when the query gave
    // no size. A 64x64 request also gets supersampling 2, because both sides are under 100.
    if (width == -1)
      width = 64;
    if (height == -1)
      height = 64;

    String sId = commands.get("sId");
    
    if (sId != null)
    { // check whether a secondary capture can be rendered
      // Only a Boolean true under "ren0" keeps sId. A missing or false answer clears it, so the
      // method returns null and doGet falls back to the static icon.
      IEvent possible = EventManager.getInstance(sId).createEvent(eventSecondaryCapturePossible);
      possible.setDestination(null, "ds.1.back");
      IResultInfo result = possible.sendSync();
      Boolean poss = (Boolean)result.get("ren0");
      if (poss == null || !poss)
        sId = null;
    }

    if (sId != null)
    { // normal secondary capture element
      if (mimeType == null)
        mimeType = "image/jpeg";
      
      Map<String, Object> params = new HashMap<String, Object>();
      
      if (width != -1 && height != -1)
      {
        params.put("size", new int[]{width, height});
        
        if (width < 100 && height < 100)
          params.put("supersampling", 2);
      }
      // The "rendition" key is sent with a null value, and the reply carries the image bytes under
      // the same key inside the "ren0" map.
      params.put("rendition", null);
      
      IEvent sc = EventManager.getInstance(sId).createEvent(eventSecondaryCapture);
      sc.setDestination(null, "ds.1.back");
      sc.setPayload(params);
      IResultInfo captures = sc.sendSync();
      Map<String, Object> rendition = (Map<String, Object>)captures.get("ren0");
      byte[] renderedIcon = (byte[])rendition.get("rendition");
      
      String compression = IconProvider.mapMimeType(mimeType);
      
      // The rendered bytes are returned unchanged only when the MIME type maps to "jpg". Any other
      // format name makes ImageIO decode them and re-encode them in that format.
      if (!"jpg".equals(compression))
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedImage bi = ImageIO.read(new ByteArrayInputStream(renderedIcon));
        ImageIO.write(bi, compression, out);
        renderedIcon = out.toByteArray();
      }
      return renderedIcon;
    }
    return null;
  }
}
