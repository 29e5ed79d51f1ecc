/*
 * Describes the localizer button for the GUI as JSON with id "loci" and one enabled and hover icon
 * pair from the localizer-hide SVG; unlike the other buttons it has no "st" state list.
 */
package com.dalvelia.markup.basic.interaction.localizer;

import com.dalvelia.icons.IIconsCache;
import com.dalvelia.renderer.gui.IButtonPropertyListener;

import org.json.JSONObject;

/**
 * localizer settings button states
 */

public class LocalizerHandlerPropLi implements IButtonPropertyListener {
	
	@Override
	public JSONObject create(IIconsCache iconsCache) {
		JSONObject obj = new JSONObject();
		obj.put("id", "loci");

		// Both icons come from the same SVG, loaded through this class's class loader and
		// requested as png.
		obj.put("icon.enabled", iconsCache.getEnabledAsString(this.getClass().getClassLoader(), "icons/btnLocalizerHide.svg", "png"));
		obj.put("icon.hover", iconsCache.getHoverAsString(this.getClass().getClassLoader(), "icons/btnLocalizerHide.svg", "png"));
		
		return obj;
	}

}
