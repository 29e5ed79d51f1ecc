/*
 * Handles the version 2 preset format, whose layout is read from a class resource when the class
 * loads.
 */
package com.dalvelia.renderer.tf.internal.fileformats;

import com.dalvelia.renderer.tf.TF;
import com.dalvelia.utils.file.FileUtils;

import org.json.JSONObject;

public class PresetFormatVersion2 {
	
	private static String lyt = new String(FileUtils.readFile(PresetFormatVersion2.class.getResourceAsStream("PresetFormatVersion2.lyt")));

	/**
	 * Adds default interpolations where missing, changing the given object in place, and returns
	 * that same object.
	 */
	public static JSONObject convert(JSONObject json) {
		// Since version 2 is the latest version, no conversion is required:
		JSONObject params = TF.getParams(json);
		if (!TF.hasAlphaInterpolation(params)) {
			TF.setAlphaInterpolation(params, "Smooth");
		}
		if (!TF.hasColorInterpolation(params)) {
			TF.setColorInterpolation(params, "Linear");
		}
		return json;
	}

	public static String format(JSONObject json) {
		return Formatter.format(lyt, json);
	}
	
}
