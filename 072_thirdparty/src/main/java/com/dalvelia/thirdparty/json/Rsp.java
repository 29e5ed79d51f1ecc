package com.dalvelia.thirdparty.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler responses: {"status":"SUCCESS"|"WARNING"|"FAILED","reason":text or object with a
 * "title","details":[...]}.
 */
public class Rsp {

	public static final String Success = "SUCCESS";
	public static final String Warning = "WARNING";
	public static final String Failed = "FAILED";

	protected static JSONObject create(String status, Object reason) {
		JSONObject rsp = new JSONObject();
		rsp.put("status", status);
		rsp.put("reason", reason);
		return rsp;
	}

	public static JSONObject createSuccess() {
		return create(Success, null);
	}

	public static JSONObject createSuccess(String reason) {
		return create(Success, reason);
	}

	public static JSONObject createWarning(String reason) {
		return create(Warning, reason);
	}

	public static JSONObject createFailed(String reason) {
		return create(Failed, reason);
	}

	public static JSONObject createFailed(JSONObject reason) {
		return create(Failed, reason);
	}

	public static void setSuccess(JSONObject rsp) {
		rsp.put("status", Success);
	}

	public static void setDetails(JSONObject rsp, JSONArray details) {
		rsp.put("details", details);
	}

	public static boolean isSuccess(JSONObject rsp) {
		return Success.equals(rsp.optString("status"));
	}

	/**
	 * The title of a reason object, a reason text itself, or null without a reason.
	 */
	public static String getReasonTitle(JSONObject rsp) {
		Object reason = rsp.opt("reason");
		if (reason instanceof JSONObject) {
			return ((JSONObject) reason).optString("title", null);
		}
		return reason != null ? reason.toString() : null;
	}
}
