package com.dalvelia.renderer.gui;

import com.dalvelia.icons.IIconsCache;

import org.json.JSONObject;

/**
 * Describes how the client changes a button with a property (e.g. an icon per state).
 */
public interface IButtonPropertyListener {

	public JSONObject create(IIconsCache iconsCache);
}
