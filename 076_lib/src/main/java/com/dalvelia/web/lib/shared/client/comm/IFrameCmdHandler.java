package com.dalvelia.web.lib.shared.client.comm;

import com.google.gwt.json.client.JSONValue;

/**
 * Handles one command that another frame posted.
 */
public interface IFrameCmdHandler {

	public void handleCmd(long id, JSONValue pl);
}
