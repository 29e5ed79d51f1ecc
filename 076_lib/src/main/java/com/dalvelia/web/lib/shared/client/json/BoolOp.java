package com.dalvelia.web.lib.shared.client.json;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.Iterator;

/**
 * Boolean operations on JSON objects.
 */
public class BoolOp {

	/**
	 * The entries both objects hold identically (objects compared entry by entry); with a null
	 * object the other one is the result.
	 */
	public static JSONObject and(JSONObject a, JSONObject b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		JSONObject res = new JSONObject();
		Iterator<String> keys = a.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONValue va = a.get(key);
			JSONValue vb = b.get(key);
			if (va == null || vb == null)
				continue;
			if (va.isObject() != null && vb.isObject() != null)
				res.put(key, and(va.isObject(), vb.isObject()));
			else if (va.toString().equals(vb.toString()))
				res.put(key, va);
		}
		return res;
	}
}
