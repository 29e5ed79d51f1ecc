/*
 * Turns a click into one asynchronous "time.step" event for a fixed destination. The event
 * carries, as text, the step chosen in a list box multiplied by a fixed direction.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.ListBox;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

public class TimeStepHandler implements ClickHandler
{
	protected String destination;
	protected long direction;
	protected ListBox listBox;

	public TimeStepHandler(String destination, long direction, ListBox listBox) {
		this.destination = destination;
		this.direction = direction;
		this.listBox = listBox;
	}
	
	@Override
	public void onClick(ClickEvent event)
	{
		IEvent e = EventManager.getInstance().createEvent("time.step");
		
		e.setDestination(destination);
		e.setDiscardInfo(EventDiscardInfo.Single);
		
		// The selected value must parse as a long or parseLong throws; e.g. direction -1 with
		// selection "30" sends "-30".
		e.setPayload(new JSONString(""+direction * Long.parseLong(listBox.getSelectedValue())));
		
		e.sendAsync();
	}
}
