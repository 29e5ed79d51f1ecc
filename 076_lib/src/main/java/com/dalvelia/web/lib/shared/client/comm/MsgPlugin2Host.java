package com.dalvelia.web.lib.shared.client.comm;

import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

/**
 * Posts commands of a plugin page to the viewer that holds it in a frame (the parent window).
 */
public class MsgPlugin2Host {

	/** Id of the viewer as addressee, of plugins as sender */
	public static final String Host = "va";
	public static final String Plugin = "plg";

	protected static FrameMessageHandler answers;

	private static long lastId;

	/**
	 * @param rspHan gets the viewer's answer; null if none is wanted
	 */
	public static void sendMessage(String cmd, JSONValue pl, IFrameRspHandler rspHan) {
		long id = Math.max(System.currentTimeMillis(), lastId + 1);
		lastId = id;
		if (rspHan != null) {
			if (answers == null) {
				answers = new FrameMessageHandler(Plugin);
				MsgHost2Plugin.listen(answers, false);
			}
			answers.registerRsp(id, rspHan);
		}
		JSONObject msg = new JSONObject();
		msg.put("c", new JSONString(cmd));
		msg.put("i", new JSONNumber(id));
		msg.put("p", pl);
		msg.put("d", new JSONString(Host));
		msg.put("o", new JSONString(Plugin));
		post(msg.toString());
	}

	private static native void post(String message) /*-{
		$wnd.parent.postMessage(message, "*");
	}-*/;
}
