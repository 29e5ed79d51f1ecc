package com.dalvelia.thirdparty.json;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

	/**
	 * A deep copy, null for null (a renderer's transfer function before it has one).
	 */
	public static JSONObject clone(JSONObject src) {
		return src == null ? null : new JSONObject(src.toString());
	}

	/**
	 * Puts deep copies of all entries of src into dest, replacing entries of the same key.
	 */
	public static void clone(JSONObject dest, JSONObject src) {
		JSONObject copy = clone(src);
		Iterator<String> itr = copy.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			dest.put(key, copy.get(key));
		}
	}

	/**
	 * Puts the entries of src into dest; where both hold an object under a key, the two are merged
	 * the same way, otherwise the value of src wins.
	 */
	public static void merge(JSONObject dest, JSONObject src) {
		Iterator<String> itr = src.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			Object val = src.get(key);
			JSONObject destObj = dest.optJSONObject(key);
			if (val instanceof JSONObject && destObj != null) {
				merge(destObj, (JSONObject) val);
			} else {
				dest.put(key, val);
			}
		}
	}

	/**
	 * True when both hold the same content; objects and arrays are compared in depth, numbers by
	 * value.
	 */
	public static boolean equals(Object a, Object b) {
		if (a instanceof JSONObject && b instanceof JSONObject) {
			return ((JSONObject) a).similar(b);
		}
		if (a instanceof JSONArray && b instanceof JSONArray) {
			return ((JSONArray) a).similar(b);
		}
		if (a instanceof Number && b instanceof Number) {
			return numberEquals((Number) a, (Number) b);
		}
		return a == null ? b == null : a.equals(b);
	}

	private static boolean numberEquals(Number a, Number b) {
		try {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		} catch (NumberFormatException e) {
			return a.equals(b);
		}
	}

	public static JSONObject asJsonObject(Map<String, String> map) {
		return new JSONObject(map);
	}
}
