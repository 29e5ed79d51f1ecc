/*
 * Draws a line with a dark border in two passes: a 3px black stroke in shadow mode, then a 1.5px
 * coloured stroke over it, which leaves 0.75px of black on each side where both passes trace the
 * same path.
 */
package com.dalvelia.web.app.host.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.FillStrokeStyle;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

public class GcStyleOutline extends GcStyle
{

  @Override
  public void drawShadow(Context2d aC, GcPrimitive prim, JSONValue data, int origwidth, int origHeight)
  {
    aC.beginPath();
    aC.setStrokeStyle(Outline);
    aC.setLineWidth(3.0);
    aC.setLineCap(Context2d.LineCap.ROUND);
    prim.drawPrimitive(GcDrawMode.Shadow, aC, data, origwidth, origHeight);
    aC.stroke();
  }

  @Override
  public void drawPrimitive(Context2d aC, JSONObject aSData, GcPrimitive prim, JSONValue data, int origwidth, int origHeight)
  {
    FillStrokeStyle ss = getStyle(aSData);
    // No cap is set here; it keeps the ROUND cap left by drawShadow when GcUtils.paint ran the
    // shadow pass first.
    aC.beginPath();
    aC.setStrokeStyle(ss);
    aC.setLineWidth(1.5);
    prim.drawPrimitive(GcDrawMode.Default, aC, data, origwidth, origHeight);
    aC.stroke();
  }

}
