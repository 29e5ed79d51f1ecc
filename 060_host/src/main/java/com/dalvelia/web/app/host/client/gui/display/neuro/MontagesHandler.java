/*
 * Forwards each change of the list box as a "montage.select" event to the destination given as
 * uiPath. The payload is the box's selected value, and this handler changes no selection itself.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.ListBox;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

public class MontagesHandler implements ChangeHandler {

	protected String destination;
	protected ListBox box;

	public MontagesHandler(String uiPath, ListBox box) {
		this.destination = uiPath;
		this.box = box;
	}

	@Override
	public void onChange(ChangeEvent event) {
			IEvent e = EventManager.getInstance().createEvent("montage.select");
			e.setDestination(destination);
			e.setDiscardInfo(EventDiscardInfo.Single);
			e.setPayload(new JSONString(box.getSelectedValue()));
			e.sendAsync();
		
		
	}

}
