/*
 * Accepts the storeContent command but stores nothing; each call only logs a severe console
 * message and ignores the id and payload.
 */
package com.dalvelia.web.app.host.client.comm;

import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.lib.shared.client.comm.IFrameCmdHandler;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

/**
 * Implements the <code>storeContent</code> command.
 *
 */
public class StoreContentHandler implements IFrameCmdHandler {

	public StoreContentHandler() {		
	}

	@Override
	public void handleCmd(long id, JSONValue pl) {
		
		ConsoleLog.log(Level.SEVERE, "Store content not implemented");
	}	
}
