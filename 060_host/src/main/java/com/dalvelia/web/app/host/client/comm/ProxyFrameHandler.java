package com.dalvelia.web.app.host.client.comm;

import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.app.host.client.FrameComm;
import com.dalvelia.web.lib.shared.client.comm.IFrameCmdHandler;

/**
 * Proxies an incoming command and forwards the payload of the command under
 * the configured command name via <code>FrameComm</code>.
 *
 */
public class ProxyFrameHandler implements IFrameCmdHandler {

	protected String cmd;
	
	public ProxyFrameHandler(String cmd) {
		this.cmd = cmd;
	}
	
	/**
	 * The id of the incoming command is dropped; only the payload is forwarded, under the name
	 * given at construction.
	 */
	@Override
	public void handleCmd(long id, JSONValue pl) {
		
		FrameComm.sendMessage(cmd, pl, null);
	}
}
