package com.dalvelia.renderer.tail.video.interaction.video;

import com.dalvelia.icons.IIconsCache;
import com.dalvelia.renderer.gui.IButtonPropertyListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description builder for interaction buttons, related to changing of the
 * playback state of the video. For instance a "play" or a "pause" buttons.
 */
public class VideoPlayHandlerPropLi implements IButtonPropertyListener {

	@Override
	public JSONObject create(IIconsCache iconsCache) {
		JSONObject obj = new JSONObject();
		obj.put("id", "vidpl");
		JSONArray states = new JSONArray();
		obj.put("st", states);
		JSONObject all = new JSONObject();
		// A single state with the pause icon is sent; no separate play icon is described here.
		all.put("id", "ps");
		all.put("icon.enabled", iconsCache.getEnabledAsString(getClass().getClassLoader(), "icons/btnVideoPause.svg", "png"));
		all.put("icon.hover", iconsCache.getHoverAsString(getClass().getClassLoader(), "icons/btnVideoPause.svg", "png"));
		states.put(all);
		return obj;
	}

}
