/*
 * Describes the demographics button for the GUI as JSON: id "dmgr" and, under "st", an ordered
 * list of two states, Dmgr.None then Dmgr.All. Each state carries enabled and hover icons
 * requested as png from its own SVG through the icon cache.
 */
package com.dalvelia.markup.basic.interaction.demogr;

import com.dalvelia.icons.IIconsCache;
import com.dalvelia.markup.markups.Dmgr;
import com.dalvelia.renderer.gui.IButtonPropertyListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * demographics settings button states
 */

public class DemogrVisibilityHandlerPropLi implements IButtonPropertyListener {
	
	@Override
	public JSONObject create(IIconsCache iconsCache) {
		JSONObject obj = new JSONObject();
		obj.put("id", "dmgr");
		
		JSONArray states = new JSONArray();
		obj.put("st", states);
		
		// Insertion order sets the state order, so None sits at index 0.
		JSONObject non = new JSONObject();
		non.put("id", Dmgr.None.val());
		non.put("icon.enabled", iconsCache.getEnabledAsString(this.getClass().getClassLoader(), "icons/btnDmgrNone.svg", "png"));
		non.put("icon.hover", iconsCache.getHoverAsString(this.getClass().getClassLoader(), "icons/btnDmgrNone.svg", "png"));
		states.put(non);

		// Second state, at index 1, built the same way from its own SVG.
		JSONObject all = new JSONObject();
		all.put("id", Dmgr.All.val());
		all.put("icon.enabled", iconsCache.getEnabledAsString(this.getClass().getClassLoader(), "icons/btnDmgrAll.svg", "png"));
		all.put("icon.hover", iconsCache.getHoverAsString(this.getClass().getClassLoader(), "icons/btnDmgrAll.svg", "png"));
		states.put(all);
		
		return obj;
	}

}
