package com.dalvelia.web.lib.shared.client.comm;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Dispatches the messages frames post to each other. A message is a JSON object: a command
 * {"c":cmd,"i":id,"p":payload,"d":to,"o":from} goes to the handler registered for cmd, an answer
 * {"i":id,"s":success,"p":payload} (no "c") to the response handler registered for id.
 */
public class FrameMessageHandler {

	protected String dest;
	protected Map<String, IFrameCmdHandler> cmds = new HashMap<String, IFrameCmdHandler>();
	protected Map<Long, IFrameRspHandler> rsps = new HashMap<Long, IFrameRspHandler>();

	/**
	 * @param dest only messages with this "d" are handled; null for all
	 */
	public FrameMessageHandler(String dest) {
		this.dest = dest;
	}

	public void registerCmd(String cmd, IFrameCmdHandler handler) {
		cmds.put(cmd, handler);
	}

	public void registerRsp(long id, IFrameRspHandler handler) {
		rsps.put(id, handler);
	}

	/**
	 * Messages that are no JSON object, or that nobody waits for, are ignored.
	 */
	public void handleMessage(String data) {
		JSONObject msg;
		try {
			JSONValue val = data != null ? JSONParser.parseStrict(data) : null;
			msg = val != null ? val.isObject() : null;
		} catch (Throwable th) {
			return;
		}
		if (msg == null || msg.get("i") == null || msg.get("i").isNumber() == null)
			return;
		if (dest != null && (msg.get("d") == null || msg.get("d").isString() == null
				|| !dest.equals(msg.get("d").isString().stringValue())))
			return;
		long id = (long) msg.get("i").isNumber().doubleValue();
		JSONValue pl = msg.get("p");
		if (msg.containsKey("c")) {
			IFrameCmdHandler handler = cmds.get(msg.get("c").isString().stringValue());
			if (handler != null)
				handler.handleCmd(id, pl);
		} else {
			IFrameRspHandler handler = rsps.remove(id);
			if (handler == null)
				return;
			JSONValue success = msg.get("s");
			if (success == null || success.isBoolean() == null || success.isBoolean().booleanValue())
				handler.handleRspSuccess(pl);
			else
				handler.handleRspFailed(pl);
		}
	}

	public void handleError(String msg) {
		ConsoleLog.log(Level.SEVERE, msg);
	}
}
