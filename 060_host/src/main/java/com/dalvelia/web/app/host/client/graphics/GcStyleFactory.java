/*
 * Maps one-letter style keys to shared style instances that hold no fields; any unknown or null
 * key falls back to the plain style under "p".
 */
package com.dalvelia.web.app.host.client.graphics;

import java.util.HashMap;
import java.util.Map;

public class GcStyleFactory
{

  protected static final Map<String, GcStyle> styles = new HashMap<String, GcStyle>();

  static
  {
    styles.put("p", new GcStylePlain());
    styles.put("o", new GcStyleOutline());
    styles.put("f", new GcStyleFilled());
    styles.put("n", new GcStyleNone());
  }

  public static GcStyle getStyle( String s)
  {
    GcStyle gs = styles.get(s);
    if (gs != null)
      return gs;
    return styles.get("p");
  }

}
