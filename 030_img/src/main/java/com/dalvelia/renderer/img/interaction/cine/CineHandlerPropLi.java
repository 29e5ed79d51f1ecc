/*
 * Describes the cine button to the client as JSON, with the id "cine" and enabled and hover icons
 * made from the same SVG as PNG strings.
 */
package com.dalvelia.renderer.img.interaction.cine;

import com.dalvelia.icons.IIconsCache;
import com.dalvelia.renderer.gui.IButtonPropertyListener;

import org.json.JSONObject;

public class CineHandlerPropLi implements IButtonPropertyListener {
	public CineHandlerPropLi() {
	}

	public JSONObject create(IIconsCache iconsCache) {
		JSONObject obj = new JSONObject();
		obj.put("id", "cine");
		// The icon is resolved through this class's class loader, so the SVG must be on that
		// loader's path.
		obj.put("icon.enabled", iconsCache.getEnabledAsString(this.getClass().getClassLoader(), "icons/btnCineStop.svg", "png"));
		obj.put("icon.hover", iconsCache.getHoverAsString(this.getClass().getClassLoader(), "icons/btnCineStop.svg", "png"));
		return obj;
	}
}
