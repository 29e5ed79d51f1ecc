/*
 * Strokes the primitive without setting colour, width or cap, so it uses whatever the context
 * already holds from earlier drawing; the style data is ignored and no shadow is drawn.
 */
package com.dalvelia.web.app.host.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

public class GcStyleNone extends GcStyle
{

  @Override
  public void drawShadow(Context2d aC, GcPrimitive prim, JSONValue data, int origwidth, int origHeight)
  {
  }

  @Override
  public void drawPrimitive(Context2d aC, JSONObject aSData, GcPrimitive prim, JSONValue data, int origwidth, int origHeight)
  {
    aC.beginPath();
    prim.drawPrimitive(GcDrawMode.Default, aC, data, origwidth, origHeight);
    aC.stroke();
  }
}
