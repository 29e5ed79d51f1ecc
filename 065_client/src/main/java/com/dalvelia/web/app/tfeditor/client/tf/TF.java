/*
 * Static helpers that read and write a transfer-function preset held as nested GWT JSON. The
 * preset has an id, a descr object with ContentLabel and ContentDescription, and a params object.
 * The params object holds RenderingMode, a Scope with MinValue and MaxValue, and a TF object with
 * the Alpha and Color arrays and their interpolation modes. Getters assume their keys exist, while
 * setters create any missing descr, TF or Scope object on the way.
 */
package com.dalvelia.web.app.tfeditor.client.tf;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;

public class TF {

	public TF() {

	}

	public static String getId(JSONObject tf) {
		return tf.get("id").isString().stringValue();
	}

	private static JSONObject getDescr(JSONObject params) {
		return params.get("descr").isObject();
	}

	public static String getContentLabel(JSONObject tf) {
		return getDescr(tf).get("ContentLabel").isString().stringValue();
	}

	/**
	 * This goes through createDescr, so a preset without descr gains an empty one before the
	 * lookup.
	 */
	public static String getContentDescr(JSONObject preset) {
		return createDescr(preset).get("ContentDescription").isString()
				.stringValue();
	}

	public static JSONObject getParams(JSONObject tf) {
		return tf.get("params").isObject();
	}

	private static JSONObject getTF(JSONObject params) {
		return params.get("TF").isObject();
	}

	public static JSONArray getAlphas(JSONObject params) {
		return getTF(params).get("Alpha").isArray();
	}

	public static JSONArray getColors(JSONObject params) {
		return getTF(params).get("Color").isArray();
	}

	/**
	 * Expects the whole preset, since Scope is looked up inside its params object.
	 */
	public static JSONObject getScope(JSONObject tf) {
		return getParams(tf).get("Scope").isObject();
	}

	/**
	 * The argument goes to getScope, so it must hold a params object, whereas
	 * setMinMaxLogicalValues writes into the params object it is given. Both bounds must be
	 * present to be returned; a Scope with only MinValue -1000 yields {0, 1}.
	 */
	public static double[] getMinMaxLogicalValues(JSONObject params) {
		final JSONObject scope = getScope(params);
		if (scope.containsKey("MinValue") && scope.containsKey("MaxValue"))
			return new double[] { scope.get("MinValue").isNumber().doubleValue(), scope.get("MaxValue").isNumber().doubleValue() };
		return new double[] { 0, 1 };
	}

	/**
	 * Returns the existing descr object or inserts a new empty one, so the setters have an object
	 * to write into.
	 */
	private static JSONObject createDescr(JSONObject preset) {
		if (preset.containsKey("descr"))
			return preset.get("descr").isObject();
		final JSONObject o = new JSONObject();
		preset.put("descr", o);
		return o;
	}

	public static void setContentLabel(JSONObject tf, String cl) {
		createDescr(tf).put("ContentLabel", new JSONString(cl));
		;
	}

	public static void setContentDescr(JSONObject tf, String cd) {
		createDescr(tf).put("ContentDescription", new JSONString(cd));
		;
	}

	public static void setParams(JSONObject tf, JSONObject params) {
		tf.put("params", params);
	}

	/**
	 * Same get-or-insert pattern for TF, shared by the four TF setters so they all fill one
	 * object.
	 */
	private static JSONObject createTF(JSONObject params) {
		if (params.containsKey("TF"))
			return params.get("TF").isObject();
		final JSONObject o = new JSONObject();
		params.put("TF", o);
		return o;
	}

	public static void setAlphas(JSONObject params, JSONArray alphas) {
		final JSONObject tf = createTF(params);
		tf.put("Alpha", alphas);
	}

	public static void setColors(JSONObject params, JSONArray colors) {
		final JSONObject tf = createTF(params);
		tf.put("Color", colors);
	}

	public static void setAlphaInterpolation(JSONObject params, String mode) {
		final JSONObject tf = createTF(params);
		tf.put("Alpha Interpolation", new JSONString(mode));
	}

	public static void setColorInterpolation(JSONObject params, String mode) {
		final JSONObject tf = createTF(params);
		tf.put("Color Interpolation", new JSONString(mode));
	}

	public static void setRenderingMode(JSONObject params, String mode) {
		params.put("RenderingMode", new JSONString(mode));
	}

	private static JSONObject createScope(JSONObject params) {
		if (params.containsKey("Scope"))
			return params.get("Scope").isObject();
		final JSONObject o = new JSONObject();
		params.put("Scope", o);
		return o;
	}
	
	public static void setMinMaxLogicalValues(JSONObject params, double min, double max) {
		final JSONObject o = createScope(params);
		o.put("MinValue", new JSONNumber(min));
		o.put("MaxValue", new JSONNumber(max));
	}
}
