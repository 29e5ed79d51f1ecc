/*
 * Click handler that, on each click, creates a "processing.trigger" event addressed to the
 * destination given at construction and sends it asynchronously, with no payload.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

public class ProcessingHandler implements ClickHandler {

	protected String destination;

	
	public ProcessingHandler (final String destination) {
		this.destination = destination;
	}
	
    public void onClick(ClickEvent event) {
        // A new event object is created per click, so no state carries over between clicks.
        IEvent e = EventManager.getInstance().createEvent("processing.trigger");
    	e.setDestination(destination);
        e.setDiscardInfo(EventDiscardInfo.Single);
        e.sendAsync();
    }
    
}
