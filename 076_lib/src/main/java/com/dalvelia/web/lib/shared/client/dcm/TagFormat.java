package com.dalvelia.web.lib.shared.client.dcm;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;

/**
 * Attributes of the DICOM JSON model as text for display, and back; dates are shown as DD.MM.YYYY,
 * times as HH:MM.
 */
public class TagFormat {

	/**
	 * All values joined by "\"; null if there is none.
	 */
	public static String getString(JSONObject obj, String tag) {
		JSONArray values = Tag.getArray(obj, tag);
		if (values == null || values.size() == 0)
			return null;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0)
				text.append('\\');
			String value = Tag.toString(values.get(i));
			if (value != null)
				text.append(value);
		}
		return text.toString();
	}

	/**
	 * The number as text; null if there is none.
	 */
	public static String getInt(JSONObject obj, String tag) {
		int value = Tag.getInt(obj, tag);
		return value != Integer.MIN_VALUE ? String.valueOf(value) : null;
	}

	/**
	 * The DICOM date, e.g. "20240131".
	 */
	public static String getDate(JSONObject obj, String tag) {
		return Tag.getString(obj, tag);
	}

	/**
	 * The DICOM time, e.g. "153000".
	 */
	public static String getTime(JSONObject obj, String tag) {
		return Tag.getString(obj, tag);
	}

	/**
	 * The items of the sequence; null if it has none.
	 */
	public static JSONArray getSeq(JSONObject obj, String tag) {
		JSONObject attr = obj.get(tag) != null ? obj.get(tag).isObject() : null;
		if (attr == null || attr.get("vr") == null || !"SQ".equals(attr.get("vr").isString().stringValue()))
			return null;
		return Tag.getArray(obj, tag);
	}

	/**
	 * Puts an empty sequence and returns its list of items.
	 */
	public static JSONArray putSeq(JSONObject obj, String tag) {
		JSONArray items = new JSONArray();
		JSONObject attr = new JSONObject();
		attr.put("vr", new JSONString("SQ"));
		attr.put("Value", items);
		obj.put(tag, attr);
		return items;
	}

	/**
	 * The attribute {"vr":vr,"Value":[value]} (a person name as {"Alphabetic":value}); without a
	 * value it is empty.
	 */
	public static JSONObject createEntry(String vr, String value) {
		JSONObject attr = new JSONObject();
		attr.put("vr", new JSONString(vr));
		if (value != null) {
			JSONArray values = new JSONArray();
			if ("PN".equals(vr)) {
				JSONObject name = new JSONObject();
				name.put("Alphabetic", new JSONString(value));
				values.set(0, name);
			} else
				values.set(0, new JSONString(value));
			attr.put("Value", values);
		}
		return attr;
	}

	/**
	 * "20240131" gives "31.01.2024"; other text is returned as it is.
	 */
	public static String fromDcmDate(String date) {
		if (date == null || date.length() < 8)
			return date;
		return date.substring(6, 8) + "." + date.substring(4, 6) + "." + date.substring(0, 4);
	}

	/**
	 * "31.01.2024" gives "20240131"; null for other text.
	 */
	public static String toDcmDate(String date) {
		if (date == null || !date.matches("\\d\\d\\.\\d\\d\\.\\d\\d\\d\\d"))
			return null;
		return date.substring(6, 10) + date.substring(3, 5) + date.substring(0, 2);
	}

	/**
	 * "153000" gives "15:30"; other text is returned as it is.
	 */
	public static String fromDcmTimeHHMM(String time) {
		if (time == null || time.length() < 4)
			return time;
		return time.substring(0, 2) + ":" + time.substring(2, 4);
	}

	/**
	 * The family name, the part of "Family^Given^..." before the first "^".
	 */
	public static String getFamilyNamePN(String name) {
		if (name == null)
			return null;
		int sep = name.indexOf('^');
		return sep < 0 ? name : name.substring(0, sep);
	}

	/**
	 * The given name, the second part of "Family^Given^..."; null without a "^".
	 */
	public static String getFirstNamePN(String name) {
		if (name == null)
			return null;
		int sep = name.indexOf('^');
		if (sep < 0)
			return null;
		int end = name.indexOf('^', sep + 1);
		return end < 0 ? name.substring(sep + 1) : name.substring(sep + 1, end);
	}
}
