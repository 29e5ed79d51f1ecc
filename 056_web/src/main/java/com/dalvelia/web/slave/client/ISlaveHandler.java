/*
 * Listener that receives each slave command object EventComm dispatches.
 */
package com.dalvelia.web.slave.client;

import com.google.gwt.json.client.JSONObject;

public interface ISlaveHandler {

	void notifySlaveCommand(JSONObject command);
	
}
