package com.dalvelia.web.lib.shared.client.comm;

import com.google.gwt.json.client.JSONValue;

/**
 * Gets the answer to a command posted to another frame.
 */
public interface IFrameRspHandler {

	public void handleRspSuccess(JSONValue pl);

	public void handleRspFailed(JSONValue pl);
}
