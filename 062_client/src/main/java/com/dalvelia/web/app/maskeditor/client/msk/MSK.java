/*
 * Static helpers read the fields of a mask JSON object by their short keys: id, label, alpha, red,
 * green, blue, color position, style and enabled flag. Each helper unwraps the JSON value to its
 * expected type.
 */
package com.dalvelia.web.app.maskeditor.client.msk;

import com.google.gwt.json.client.JSONObject;

public class MSK {
	public static String getId(JSONObject msk) { 
		return msk.get("id").isString().stringValue();
	}
	
	public static String getLabel(JSONObject msk) {
		return msk.get("lbl").isString().stringValue();
	}
	
	public static double getAlpha(JSONObject msk) {
		return msk.get("a").isNumber().doubleValue();
	}
	
	public static int getRed(JSONObject msk) {
		// The int cast truncates toward zero, so a stored 127.9 becomes 127.
		return (int)msk.get("r").isNumber().doubleValue();
	}
	
	public static int getGreen(JSONObject msk) {
		return (int)msk.get("g").isNumber().doubleValue();
	}

	public static int getBlue(JSONObject msk) {
		return (int)msk.get("b").isNumber().doubleValue();
	}

	public static double getColorPos(JSONObject msk) {
		return msk.get("p").isNumber().doubleValue();
	}
	
	public static String getStyle(JSONObject msk) {
		return msk.get("s").isString().stringValue();
	}
	
	public static boolean isEnabled(JSONObject msk) {
		return msk.get("e").isBoolean().booleanValue();
	}
}
