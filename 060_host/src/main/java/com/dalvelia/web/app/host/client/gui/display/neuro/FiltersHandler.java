package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.json.client.JSONString;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

/**
 * Sends the chosen frequency as a "filter.[type].select" event (type "hi" or "lo") to the given
 * destination on each change.
 */
public class FiltersHandler implements ChangeHandler {

	protected String destination;
	protected Filters box;
	protected String type;

	public FiltersHandler(String uiPath, Filters box, String type) {
		this.destination = uiPath;
		this.box = box;
		this.type = type;
	}

	@Override
	public void onChange(ChangeEvent event) {
		IEvent e = EventManager.getInstance().createEvent("filter." + type + ".select");
		e.setDestination(destination);
		e.setDiscardInfo(EventDiscardInfo.Single);
		e.setPayload(new JSONString(box.getSelectedValue()));
		e.sendAsync();
	}

}
