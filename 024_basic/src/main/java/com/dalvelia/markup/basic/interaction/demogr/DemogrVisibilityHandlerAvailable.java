/*
 * Decides whether the demographics visibility button is shown by asking the configuration handler
 * for "markups.demographics.show" once and caching the answer. Later calls return the cached flag
 * without another query.
 */
package com.dalvelia.markup.basic.interaction.demogr;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.ContextMenuInfo;
import com.dalvelia.renderer.gui.IButtonAvailableChecker;

/**
 * demographics visibility button availability
 */

public class DemogrVisibilityHandlerAvailable implements IButtonAvailableChecker {

    protected static final int queryConfigEvent = EventManager.getEventId("queryConfig");

    protected boolean checked;
    protected boolean available;
    
    public DemogrVisibilityHandlerAvailable() {
    	checked = false;
    	// Stays true when the configuration gives no value.
    	available = true; // on by default
    }
	
	@Override
	public synchronized boolean isAvailable(ContextMenuInfo menInfo) {
		// The method is synchronized and checked is set before the query, so at most one query is
		// sent; if the query fails it is not retried and available keeps its default.
		if (!checked) {
	        checked = true;
	        
			IEvent checkPlgExists = EventManager.getInstance().createEvent(queryConfigEvent);
			checkPlgExists.setPayload("markups.demographics.show");
			checkPlgExists.setDestination(null, "cfg.handler");
			IResultInfo res = checkPlgExists.sendSync();
			
			String val = (String) res.get("markups.demographics.show");
			if (val != null) {
				// Any value other than "true", ignoring case, hides the button; e.g. "TRUE" shows
				// it, "no" hides it.
				available = val.equalsIgnoreCase("true");
			}
		}

		return available;
	}

}
