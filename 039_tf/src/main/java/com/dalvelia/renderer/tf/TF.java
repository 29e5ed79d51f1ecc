package com.dalvelia.renderer.tf;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Access to the parts of a transfer function preset (file format version 2):
 * <pre>
 * { "ver": 2, "id": "...", "Filter": [["Dcm.Modality", "CT"], ["Ren.Mode", "2D"]],
 *   "descr": { "ContentLabel": "...", "ContentDescription": "..." },
 *   "params": { "TF": { "Alpha": [[pos, alpha], ...], "Color": [[pos, [r, g, b]], ...],
 *                       "Alpha Interpolation": "Smooth", "Color Interpolation": "Linear" },
 *               "RenderingMode": "2D", "Invert": false, "SpecialLutMode": "VOILUT", "LutId": "...", "LutIdx": 0,
 *               "Scope": { "Policy": "auto", "Range": 4096, "Intercept": -1024, "Slope": 1,
 *                          "MinValue": -1024, "MaxValue": 3071 } } }
 * </pre>
 * Methods named for a preset take the whole preset, the others its "params".
 */
public class TF {

	// --- preset

	public static int getVersion(JSONObject preset) {
		// files of version 1 carry no version
		return preset.optInt("ver", 1);
	}

	public static void setVersion(JSONObject preset) {
		// the current version (PresetFormats.currentVersion)
		preset.put("ver", 2);
	}

	public static String getId(JSONObject preset) {
		return preset.optString("id", null);
	}

	public static void setId(JSONObject preset, String id) {
		preset.put("id", id);
	}

	protected static JSONObject createDescr(JSONObject preset) {
		JSONObject descr = preset.optJSONObject("descr");
		if (descr == null) {
			preset.put("descr", descr = new JSONObject());
		}
		return descr;
	}

	public static String getContentLabel(JSONObject preset) {
		return createDescr(preset).optString("ContentLabel");
	}

	public static void setContentLabel(JSONObject preset, String label) {
		createDescr(preset).put("ContentLabel", label);
	}

	public static String getContentDescr(JSONObject preset) {
		return createDescr(preset).optString("ContentDescription");
	}

	public static void setContentDescr(JSONObject preset, String descr) {
		createDescr(preset).put("ContentDescription", descr);
	}

	public static boolean hasFilter(JSONObject preset) {
		return preset.has("Filter");
	}

	/**
	 * @return [key, value or [values]] pairs, keys "Dcm.&lt;tag name&gt;" or "Ren.Mode"
	 */
	public static JSONArray getFilter(JSONObject preset) {
		return preset.getJSONArray("Filter");
	}

	public static void setFilter(JSONObject preset, JSONArray filter) {
		preset.put("Filter", filter);
	}

	public static JSONObject getParams(JSONObject preset) {
		return preset.getJSONObject("params");
	}

	public static void setParams(JSONObject preset, JSONObject params) {
		preset.put("params", params);
	}

	/**
	 * Puts empty parameters into the preset.
	 */
	public static JSONObject createParams(JSONObject preset) {
		JSONObject params = new JSONObject();
		preset.put("params", params);
		return params;
	}

	// --- params: the function

	protected static JSONObject createTF(JSONObject params) {
		JSONObject tf = params.optJSONObject("TF");
		if (tf == null) {
			params.put("TF", tf = new JSONObject());
		}
		return tf;
	}

	public static JSONArray getAlphas(JSONObject params) {
		return params.getJSONObject("TF").getJSONArray("Alpha");
	}

	public static void setAlphas(JSONObject params, JSONArray alphas) {
		createTF(params).put("Alpha", alphas);
	}

	public static JSONArray getColors(JSONObject params) {
		return params.getJSONObject("TF").getJSONArray("Color");
	}

	public static void setColors(JSONObject params, JSONArray colors) {
		createTF(params).put("Color", colors);
	}

	public static boolean hasAlphaInterpolation(JSONObject params) {
		return getInterpolation(params, "Alpha Interpolation") != null;
	}

	public static boolean hasColorInterpolation(JSONObject params) {
		return getInterpolation(params, "Color Interpolation") != null;
	}

	/**
	 * @return "Linear" or "Smooth", null when not set
	 */
	public static String getAlphaInterpolation(JSONObject params) {
		return getInterpolation(params, "Alpha Interpolation");
	}

	public static String getColorInterpolation(JSONObject params) {
		return getInterpolation(params, "Color Interpolation");
	}

	protected static String getInterpolation(JSONObject params, String key) {
		// a string or an array of one string (as in the built-in defaults)
		JSONObject tf = params.optJSONObject("TF");
		Object mode = tf != null ? tf.opt(key) : null;
		if (mode instanceof JSONArray) {
			mode = ((JSONArray) mode).opt(0);
		}
		return mode != null ? mode.toString() : null;
	}

	public static void setAlphaInterpolation(JSONObject params, String mode) {
		createTF(params).put("Alpha Interpolation", mode);
	}

	public static void setColorInterpolation(JSONObject params, String mode) {
		createTF(params).put("Color Interpolation", mode);
	}

	// --- params: the data the positions refer to

	protected static JSONObject createScope(JSONObject params) {
		JSONObject scope = params.optJSONObject("Scope");
		if (scope == null) {
			params.put("Scope", scope = new JSONObject());
		}
		return scope;
	}

	/**
	 * @return the scope, null when there is none
	 */
	public static JSONObject getScope(JSONObject params) {
		return params.optJSONObject("Scope");
	}

	public static void setScope(JSONObject params, JSONObject scope) {
		params.put("Scope", scope);
	}

	/**
	 * Sets the value range of the data: position p stands for the stored value p&middot;(range-1),
	 * its rescaled value is stored&middot;slope+intercept.
	 */
	public static void setScope(JSONObject params, int range, double intercept, double slope) {
		createScope(params).put("Range", range).put("Intercept", intercept).put("Slope", slope);
	}

	/**
	 * @return true when the value range of the data is known
	 */
	public static boolean hasInfo(JSONObject params) {
		JSONObject scope = getScope(params);
		return scope != null && scope.has("Range");
	}

	/**
	 * @return number of stored values, 0 when unknown
	 */
	public static int getRange(JSONObject params) {
		JSONObject scope = getScope(params);
		return scope != null ? scope.optInt("Range", 0) : 0;
	}

	public static double getIntercept(JSONObject params) {
		JSONObject scope = getScope(params);
		return scope != null ? scope.optDouble("Intercept", 0) : 0;
	}

	public static double getSlope(JSONObject params) {
		JSONObject scope = getScope(params);
		return scope != null ? scope.optDouble("Slope", 1) : 1;
	}

	/**
	 * @return logical (rescaled) values of the positions 0 and 1; 0 and 1 unless both are known
	 */
	public static double[] getMinMaxLogicalValues(JSONObject params) {
		JSONObject scope = getScope(params);
		if (scope != null && scope.has("MinValue") && scope.has("MaxValue")) {
			return new double[] { scope.getDouble("MinValue"), scope.getDouble("MaxValue") };
		}
		return new double[] { 0, 1 };
	}

	/**
	 * @return "auto", "logical", "ranged" or "fixed": how the preset is fitted to the data
	 */
	public static String getPolicy(JSONObject params) {
		JSONObject scope = getScope(params);
		return scope != null ? scope.optString("Policy", null) : null;
	}

	public static void setPolicy(JSONObject params, String policy) {
		createScope(params).put("Policy", policy);
	}

	// --- params: display

	public static String getRenderingMode(JSONObject params) {
		return params.optString("RenderingMode", null);
	}

	public static void setRenderingMode(JSONObject params, String mode) {
		params.put("RenderingMode", mode);
	}

	public static boolean getInvert(JSONObject params) {
		return params.optBoolean("Invert", false);
	}

	public static void setInvert(JSONObject params, boolean invert) {
		params.put("Invert", invert);
	}

	/**
	 * @param mode "VOILUT", "PaletteLUT", "LINEAR" or "SIGMOID"
	 */
	public static void setSpecialLutMode(JSONObject params, String mode) {
		params.put("SpecialLutMode", mode);
	}

	/**
	 * @param id explanation of the LUT of the data the parameters were made from
	 */
	public static void setLutId(JSONObject params, String id) {
		params.put("LutId", id);
	}

	/**
	 * @param idx index of the window (or LUT) of the data the parameters were made from
	 */
	public static void setLutIdx(JSONObject params, int idx) {
		params.put("LutIdx", idx);
	}

	/**
	 * @param from position of the lower end of the window
	 * @param to position of the upper end
	 */
	public static void setNormalize(JSONObject params, double from, double to) {
		params.put("Normalize", new JSONArray().put(from).put(to));
	}

	/**
	 * Sets a parameter of a rendering method, e.g. "VolRenShadow" "Emission".
	 */
	public static void setCustomParam(JSONObject params, String method, String key, double value) {
		JSONObject custom = params.optJSONObject(method);
		if (custom == null) {
			params.put(method, custom = new JSONObject());
		}
		custom.put(key, value);
	}
}
