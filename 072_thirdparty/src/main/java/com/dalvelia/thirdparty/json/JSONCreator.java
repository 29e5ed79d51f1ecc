package com.dalvelia.thirdparty.json;

import org.json.JSONObject;

public class JSONCreator {

	/**
	 * The object under key, put there first as a new empty one when missing.
	 */
	public static JSONObject opt(JSONObject obj, String key) {
		JSONObject child = obj.optJSONObject(key);
		if (child == null) {
			child = new JSONObject();
			obj.put(key, child);
		}
		return child;
	}
}
