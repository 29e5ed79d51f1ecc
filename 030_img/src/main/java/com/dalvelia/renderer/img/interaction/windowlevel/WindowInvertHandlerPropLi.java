/*
 * Describes the invert button as a JSON object whose only property is "id" set to "invert"; the
 * icon cache is not consulted.
 */
package com.dalvelia.renderer.img.interaction.windowlevel;

import com.dalvelia.icons.IIconsCache;
import com.dalvelia.renderer.gui.IButtonPropertyListener;

import org.json.JSONObject;

public class WindowInvertHandlerPropLi implements IButtonPropertyListener {

  @Override
  public JSONObject create(IIconsCache iconsCache) {
    JSONObject obj = new JSONObject();
    obj.put("id", "invert");
    return obj;
  }

}
