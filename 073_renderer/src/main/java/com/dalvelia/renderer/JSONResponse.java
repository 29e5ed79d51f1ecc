package com.dalvelia.renderer;

import com.dalvelia.renderer.trafo.TrafoState;

import javax.vecmath.Matrix4d;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes what the client needs besides the pixels into the meta data of a rendering: "renId",
 * "da2di" (data to display) and "di2lo" (display to local) as 16 numbers row by row, and "uiInfo".
 */
public class JSONResponse {

	public static void writeResponse(JSONObject json, TrafoState tState, Matrix4d localTrafo, String rendererId,
			JSONObject uiInfo) {
		json.put("renId", rendererId);
		if (tState != null) {
			json.put("da2di", toJSON(tState.getDataToDisplay()));
		}
		if (localTrafo != null) {
			json.put("di2lo", toJSON(localTrafo));
		}
		if (uiInfo != null) {
			json.put("uiInfo", uiInfo);
		}
	}

	public static JSONArray toJSON(Matrix4d m) {
		JSONArray arr = new JSONArray();
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				arr.put(m.getElement(r, c));
			}
		}
		return arr;
	}
}
