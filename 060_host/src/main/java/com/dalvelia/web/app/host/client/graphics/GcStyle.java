/*
 * Describes how a style paints one primitive on a canvas: subclasses give an optional shadow pass
 * and a main pass, and both leave building the path to the primitive. Static helpers turn a packed
 * ARGB integer, or a style command's "f" number, into a canvas colour.
 */
package com.dalvelia.web.app.host.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.CssColor;
import com.google.gwt.canvas.dom.client.FillStrokeStyle;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

public abstract class GcStyle
{

  public enum GcDrawMode
  {
    Default,
    Shadow
  }

  public static final CssColor Foreground = CssColor.make(255, 255, 255);
  public static final CssColor Outline = CssColor.make(0, 0, 0);

  public abstract void drawShadow(Context2d aC, GcPrimitive prim, JSONValue data, int origwidth, int origHeight);

  public abstract void drawPrimitive(Context2d aC, JSONObject aSData, GcPrimitive prim, JSONValue data, int origwidth, int origHeight);

  public static FillStrokeStyle getStyle(JSONObject sData)
  {
    int col = (int) sData.get("f").isNumber().doubleValue();
    return getStyle(col);
  }

  public static FillStrokeStyle getStyle(int col)
  {
    if (col == -1)
      return Foreground;
    // Unpacks ARGB, e.g. 0x80FF0000 gives a=128, r=255, g=0, b=0, which is half-transparent red.
    int a = (col >> 24) & 0xFF;
    int r = (col >> 16) & 0xFF;
    int g = (col >> 8) & 0xFF;
    int b = (col) & 0xFF;
    return getColor(r, g, b, a);
  }

  public static CssColor getColor(int r, int g, int b, int a)
  {
    // Alpha is divided as a double, so a=128 becomes about 0.502 in the CSS string.
    return CssColor.make("rgba(" + r + "," + g + "," + b + "," + a / 255. + ")");
  }

  public static CssColor getColor(int argb)
  {
    int a = (argb >> 24) & 0xFF;
    int r = (argb >> 16) & 0xFF;
    int g = (argb >> 8) & 0xFF;
    int b = (argb >> 0) & 0xFF;
    return getColor(r, g, b, a);
  }

}
