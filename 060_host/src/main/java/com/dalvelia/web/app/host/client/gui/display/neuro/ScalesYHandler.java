/*
 * Listener that, when a y-scale is selected, sends the chosen scale in uV/mm as the single payload
 * string to the destination.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

public class ScalesYHandler implements NeuroListBox.Listener {

	protected String destination;
	protected String type;
	protected ScalesY scales;
	
	
	
	public ScalesYHandler (final String uiPath, final String type, ScalesY scales) {
		this.destination = uiPath;
		this.type = type;
		this.scales = scales;
	}
	
	
	@Override
	public void onSelect (NeuroListBox src, Object info) {
		// The type string is appended to the event name, so one handler class serves several
		// y-scale events.
		IEvent e = EventManager.getInstance().createEvent("setViewScaleY"+type);
    	e.setDestination(destination);
        e.setDiscardInfo(EventDiscardInfo.Single);
        // For example, the item "500.0" (uV/cm) is sent as "50.0".
        String payload = scales.getSelectedUvPerMm() +""; // Y-scale (uV per millimeter).
        e.setPayload(payload);
        e.sendAsync();
	}
	
	

}
