/*
 * Strokes the primitive once in the colour from the style's "f" number, 1.5px wide with round
 * caps, and draws no shadow pass.
 */
package com.dalvelia.web.app.host.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.FillStrokeStyle;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

public class GcStylePlain extends GcStyle
{

  @Override
  public void drawShadow(Context2d aC, GcPrimitive prim, JSONValue data, int origwidth, int origHeight)
  {
  }

  @Override
  public void drawPrimitive(Context2d aC, JSONObject aSData, GcPrimitive prim, JSONValue data, int origwidth, int origHeight)
  {
    FillStrokeStyle ss = getStyle(aSData);
    // Starting a new path keeps segments from earlier primitives from being stroked again in this
    // colour.
    aC.beginPath();
    aC.setLineCap(Context2d.LineCap.ROUND);
    aC.setStrokeStyle(ss);
    aC.setLineWidth(1.5);
    prim.drawPrimitive(GcDrawMode.Default, aC, data, origwidth, origHeight);
    aC.stroke();
  }

}
