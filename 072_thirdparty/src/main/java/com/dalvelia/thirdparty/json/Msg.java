package com.dalvelia.thirdparty.json;

import org.json.JSONObject;

/**
 * Status messages: {"s":"success","c":content}, {"s":"failed","r":reason} or {"s":"unavailable"}.
 */
public class Msg {

	public static final String Success = "success";
	public static final String Failed = "failed";
	public static final String Unavailable = "unavailable";

	public static JSONObject createSuccess(Object content) {
		JSONObject msg = new JSONObject();
		msg.put("s", Success);
		msg.put("c", content);
		return msg;
	}

	public static void addSuccess(JSONObject msg) {
		msg.put("s", Success);
	}

	public static JSONObject createFailed(String reason) {
		JSONObject msg = new JSONObject();
		msg.put("s", Failed);
		msg.put("r", reason);
		return msg;
	}

	public static JSONObject createUnavailable() {
		JSONObject msg = new JSONObject();
		msg.put("s", Unavailable);
		return msg;
	}

	public static boolean isSuccess(JSONObject msg) {
		return Success.equals(msg.optString("s"));
	}

	public static boolean isFailed(JSONObject msg) {
		return Failed.equals(msg.optString("s"));
	}

	public static boolean isUnavailable(JSONObject msg) {
		return Unavailable.equals(msg.optString("s"));
	}

	/**
	 * Null when the message gives no reason.
	 */
	public static String getFailedReason(JSONObject msg) {
		return msg.optString("r", null);
	}
}
