/*
 * Builds a current-format preset from a version 1 preset object.
 */
package com.dalvelia.renderer.tf.internal.fileformats;

import com.dalvelia.renderer.tf.TF;

import org.json.JSONArray;
import org.json.JSONObject;

public class PresetFormatVersion1 {

	public static JSONObject convert(JSONObject json) {
		JSONObject conv = new JSONObject();
		TF.setVersion(conv);
		if (json.has("id")) {
			TF.setId(conv, json.getString("id"));
		}
		TF.setContentLabel(conv, json.getString("ContentLabel"));
		TF.setContentDescr(conv, json.getString("ContentDescription"));
		
		if (json.has("Filter")) {
			// The "Dcm." prefix is written into the input's own filter arrays, which are then
			// passed on.
			JSONArray filters = json.getJSONArray("Filter");
			for (int i = 0; i < filters.length(); i++) {
				JSONArray filter = filters.getJSONArray(i);
				String dcmTag = filter.getString(0);
				filter.put(0, "Dcm." + dcmTag);
			}
			TF.setFilter(conv, filters);
		}
		
		JSONObject params = new JSONObject();
		JSONArray paramsJson = json.getJSONArray("params");
		// Alphas come from params[0][1][0] and colors from params[1][1][0]. The interpolations,
		// which version 1 lacks, are fixed as Smooth and Linear.
		TF.setAlphas(params, paramsJson.getJSONArray(0).getJSONArray(1).getJSONArray(0));
		TF.setColors(params, paramsJson.getJSONArray(1).getJSONArray(1).getJSONArray(0));
		TF.setAlphaInterpolation(params, "Smooth");
		TF.setColorInterpolation(params, "Linear");
		TF.setPolicy(params, json.getString("Policy"));

		// A third params entry supplies Range, Intercept and Slope. A fourth entry may supply an
		// Emission value for VolRenShadow.
		if (paramsJson.length() > 2) {
			JSONObject info = paramsJson.getJSONObject(2);
			TF.setScope(params, info.getInt("Range"), info.getDouble("Intercept"), info.getDouble("Slope"));
		}
		if (paramsJson.length() > 3) {
			JSONObject props = paramsJson.getJSONObject(3);
			if (props.has("Emission")) {
				TF.setCustomParam(params, "VolRenShadow", "Emission", props.getDouble("Emission"));
			}
		}
		TF.setRenderingMode(params, json.getString("RenderingMode"));
		TF.setParams(conv, params);
		return conv;
	}

}
