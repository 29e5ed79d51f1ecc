/*
 * Describes the annotation button for the GUI as JSON with id "anno" and a state list under "st"
 * that holds one state, Anno.All, with enabled and hover icons taken from the icon cache.
 */
package com.dalvelia.markup.basic.interaction.annotations;

import com.dalvelia.icons.IIconsCache;
import com.dalvelia.markup.markups.Anno;
import com.dalvelia.renderer.gui.IButtonPropertyListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * annotation settings button states
 */

public class AnnosVisibilityHandlerPropLi implements IButtonPropertyListener {
	
	@Override
	public JSONObject create(IIconsCache iconsCache) {
		JSONObject obj = new JSONObject();
		obj.put("id", "anno");
		
		JSONArray states = new JSONArray();
		// The array is attached before it is filled; states added later still appear in obj
		// because obj holds the same array object.
		obj.put("st", states);
		
		JSONObject all = new JSONObject();
		all.put("id", Anno.All.val());
		// Both icons are loaded through this class's class loader from the same SVG, requested as
		// png.
		all.put("icon.enabled", iconsCache.getEnabledAsString(this.getClass().getClassLoader(), "icons/btnAnnoAll.svg", "png"));
		all.put("icon.hover", iconsCache.getHoverAsString(this.getClass().getClassLoader(), "icons/btnAnnoAll.svg", "png"));
		states.put(all);
		
		return obj;
	}
}
