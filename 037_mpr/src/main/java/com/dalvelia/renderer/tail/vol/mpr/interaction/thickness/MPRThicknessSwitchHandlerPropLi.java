/*
 * Describes the thickness switch button for the GUI: its id thmpr plus enabled and hover icons,
 * both built with format png from the same SVG resource loaded through this class's class loader.
 */
package com.dalvelia.renderer.tail.vol.mpr.interaction.thickness;

import com.dalvelia.icons.IIconsCache;
import com.dalvelia.renderer.gui.IButtonPropertyListener;

import org.json.JSONObject;

/**
 * Class that builds the properties of the MPR thickness switch button.
 * 
 *
 */
public class MPRThicknessSwitchHandlerPropLi implements IButtonPropertyListener {

	@Override
	public JSONObject create(IIconsCache iconsCache) {
		JSONObject obj = new JSONObject();
		obj.put("id", "thmpr");
		obj.put("icon.enabled", iconsCache.getEnabledAsString(this.getClass().getClassLoader(), "icons/btnThickSlabSwitchOff.svg", "png"));
		obj.put("icon.hover", iconsCache.getHoverAsString(this.getClass().getClassLoader(), "icons/btnThickSlabSwitchOff.svg", "png"));
		return obj;
	}
	
}
