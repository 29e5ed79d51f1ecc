package com.dalvelia.web.slave.client.internal;

import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.slave.client.EventComm;

/**
 * Slave detach handler.
 * Sends a detach message on close.
 *
 */
public class SlaveDetachHandler implements CloseHandler<Window> {
	protected String id;
	
	/**
	 * Constructor.
	 * 
	 * @param id Slave id.
	 */
	public SlaveDetachHandler(String id) {
		this.id = id;
	}

	/**
	 * Only sends the detach message; it does not stop a running session.
	 */
	public void onClose(CloseEvent<Window> event) {
		EventComm.sendSlaveDetachedEvent(id);
    }
}
