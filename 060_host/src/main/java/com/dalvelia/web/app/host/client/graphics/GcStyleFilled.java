/*
 * Fills the primitive's path with the colour from the style's "f" number and draws no shadow.
 */
package com.dalvelia.web.app.host.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.FillStrokeStyle;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

public class GcStyleFilled extends GcStyle
{

  @Override
  public void drawShadow(Context2d aC, GcPrimitive prim, JSONValue data, int origwidth, int origHeight)
  {
  }

  @Override
  public void drawPrimitive(com.google.gwt.canvas.dom.client.Context2d aC, JSONObject aSData, GcPrimitive prim, JSONValue data, int origwidth,
      int origHeight)
  {
    FillStrokeStyle ss = getStyle(aSData);
    // beginPath drops any earlier path so only this primitive is filled; the cap and width set
    // here stay on the shared context for later drawing.
    aC.beginPath();
    aC.setLineCap(Context2d.LineCap.ROUND);
    aC.setFillStyle(ss);
    aC.setLineWidth(1.5);
    prim.drawPrimitive(GcDrawMode.Default, aC, data, origwidth, origHeight);
    aC.fill();
  }
}
