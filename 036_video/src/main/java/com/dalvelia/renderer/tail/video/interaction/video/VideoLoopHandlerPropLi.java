/*
 * Builds the JSON description of the loop button: an object with id "vidlo" whose "st" array holds
 * one state, "si", carrying enabled and hover icons derived from the same SVG.
 */
package com.dalvelia.renderer.tail.video.interaction.video;

import com.dalvelia.icons.IIconsCache;
import com.dalvelia.renderer.gui.IButtonPropertyListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description builder for interaction buttons, related to changing of the
 * loop state of the video.
 */
public class VideoLoopHandlerPropLi implements IButtonPropertyListener {

	@Override
	public JSONObject create(IIconsCache iconsCache) {
		JSONObject obj = new JSONObject();
		obj.put("id", "vidlo");
		JSONArray states = new JSONArray();
		obj.put("st", states);
		JSONObject all = new JSONObject();
		all.put("id", "si");
		// Icons are resolved through this class's class loader and requested as png.
		all.put("icon.enabled", iconsCache.getEnabledAsString(getClass().getClassLoader(), "icons/btnVideoSingle.svg", "png"));
		all.put("icon.hover", iconsCache.getHoverAsString(getClass().getClassLoader(), "icons/btnVideoSingle.svg", "png"));
		states.put(all);
		return obj;
	}

}
