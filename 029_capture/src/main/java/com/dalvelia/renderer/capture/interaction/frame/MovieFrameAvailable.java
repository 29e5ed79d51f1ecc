/*
 * Decides whether the capture button is shown by asking the configuration handler once for
 * plugins.capture.showButton through a synchronous queryConfig event, then caching the answer for
 * every later call.
 */
package com.dalvelia.renderer.capture.interaction.frame;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.gui.IButtonAvailableChecker;

public class MovieFrameAvailable implements IButtonAvailableChecker{

	protected static final int queryConfigEvent = EventManager.getEventId("queryConfig");
	
	protected boolean checked;
	protected boolean available;
	
	public MovieFrameAvailable(){
		checked = false;
		available = false;
	}
	
	/**
	 * Synchronized so only one caller sends the query. checked is set before sending, so if the
	 * send fails or the reply has no value, available stays false for good. Only "true" in any
	 * letter case enables the button.
	 */
	public synchronized boolean isAvailable(ContextMenuInfo menInfo) {
		if (!checked){
			checked = true;
			
			IEvent checkPlgExists = EventManager.getInstance().createEvent(queryConfigEvent);
			checkPlgExists.setPayload("plugins.capture.showButton");
			checkPlgExists.setDestination(null, "cfg.handler");
			IResultInfo res = checkPlgExists.sendSync();
			
			String val = (String)res.get("plugins.capture.showButton");
			if (val != null){
				available = val.equalsIgnoreCase("true");
			}
		}
		return available;
	}

}
