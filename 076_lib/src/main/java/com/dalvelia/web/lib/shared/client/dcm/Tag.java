package com.dalvelia.web.lib.shared.client.dcm;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

/**
 * Access to the first value of an attribute in the DICOM JSON model, where the object holds
 * {"0020000D":{"vr":"UI","Value":[...]}, ...}.
 */
public class Tag {

	/**
	 * The "Value" array of the attribute; null if it has none.
	 */
	public static JSONArray getArray(JSONObject obj, String tag) {
		JSONValue attr = obj != null ? obj.get(tag) : null;
		if (attr == null || attr.isObject() == null)
			return null;
		JSONValue value = attr.isObject().get("Value");
		return value != null ? value.isArray() : null;
	}

	/**
	 * The first value as text (the alphabetic form of a person name); null if there is none.
	 */
	public static String getString(JSONObject obj, String tag) {
		JSONArray values = getArray(obj, tag);
		return values != null && values.size() > 0 ? toString(values.get(0)) : null;
	}

	/**
	 * The first value as number; Integer.MIN_VALUE if there is none.
	 */
	public static int getInt(JSONObject obj, String tag) {
		JSONArray values = getArray(obj, tag);
		if (values == null || values.size() == 0 || values.get(0) == null)
			return Integer.MIN_VALUE;
		JSONValue value = values.get(0);
		if (value.isNumber() != null)
			return (int) value.isNumber().doubleValue();
		try {
			return Integer.parseInt(toString(value).trim());
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	public static void putInt(JSONObject obj, String tag, String vr, int value) {
		JSONArray values = new JSONArray();
		values.set(0, new JSONNumber(value));
		JSONObject attr = new JSONObject();
		attr.put("vr", new JSONString(vr));
		attr.put("Value", values);
		obj.put(tag, attr);
	}

	static String toString(JSONValue value) {
		if (value == null || value.isNull() != null)
			return null;
		if (value.isString() != null)
			return value.isString().stringValue();
		if (value.isNumber() != null) {
			double d = value.isNumber().doubleValue();
			return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
		}
		if (value.isObject() != null) {
			JSONValue alpha = value.isObject().get("Alphabetic");
			return alpha != null && alpha.isString() != null ? alpha.isString().stringValue() : null;
		}
		return value.toString();
	}
}
