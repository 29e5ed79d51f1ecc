/*
 * Runs a JSON list of drawing commands in which "s" selects a style and "p" names a primitive with
 * data "d". prefetch passes each primitive's data and the painter to that primitive; paint draws
 * the list, with all shadows of a run drawn before its main passes.
 */
package com.dalvelia.web.app.host.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class GcUtils
{

  public static final void prefetch(DelayedPainter dp, JSONArray gcs)
  {
    if (gcs == null)
      return;
    for (int g = 0; g < gcs.size(); g++)
    {
      JSONObject cmd = gcs.get(g).isObject();
      String c = cmd.get("c").isString().stringValue();
      if (c.equals("p"))
      {
        GcPrimitive p = GcPrimitveFactory.getPrimitive(cmd.get("p").isString().stringValue());
        p.prefetch(dp, cmd.get("d"));
      }
    }

  }

  public static final void paint(Context2d gc, JSONArray gcs, int origWidth, int origHeight)
  {
    if (gcs == null)
      return;
    try
    {
      GcStyle style = null;
      JSONObject stObj = null;
      // s marks the first command whose main pass is still pending; shadows are drawn as each "p"
      // arrives, while main passes are held back.
      int s = 0;
      for (int g = 0; g < gcs.size(); g++)
      {
        JSONObject cmd = gcs.get(g).isObject();
        final String c = cmd.get("c").isString().stringValue();
        // Any command other than "p" ends the current run, so every held primitive gets its main
        // pass first. For [s, p, p, s, p]: shadows of 1 and 2 are drawn, then at 3 their main
        // passes, then the shadow of 4 and, after the loop, its main pass.
        if (!c.equals("p"))
        {
          for (; s < g; s++)
          {
            JSONObject pending = gcs.get(s).isObject();
            GcPrimitive p = GcPrimitveFactory.getPrimitive(pending.get("p").isString().stringValue());
            style.drawPrimitive(gc, stObj, p, pending.get("d"), origWidth, origHeight);
          }
        }

        if (c.equals("s"))
        {
          style = GcStyleFactory.getStyle(cmd.get("s").isString().stringValue());
          stObj = cmd;
          // Skips the style command itself, so s now points just past it.
          s++;
        }
        else if (c.equals("p"))
        {
          GcPrimitive p = GcPrimitveFactory.getPrimitive(cmd.get("p").isString().stringValue());
          style.drawShadow(gc, p, cmd.get("d"), origWidth, origHeight);
        }
      }
      for (; s < gcs.size(); s++)
      {
        JSONObject pending = gcs.get(s).isObject();
        GcPrimitive p = GcPrimitveFactory.getPrimitive(pending.get("p").isString().stringValue());
        style.drawPrimitive(gc, stObj, p, pending.get("d"), origWidth, origHeight);
      }

    }
    catch (Throwable th)
    {
      th.printStackTrace();
      ConsoleLog.log(Level.SEVERE, "Exception: " + th);
    }
  }

  public static void drawLine(Context2d gc, double fX, double fY, double tX, double tY)
  {
    gc.moveTo(fX, fY);
    gc.lineTo(tX, tY);
  }

}
