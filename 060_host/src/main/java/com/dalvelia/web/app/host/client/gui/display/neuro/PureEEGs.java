/*
 * Three-state artifact-removal selector (Active, Ocular+, Off) that sends a "removeArtifacts"
 * event carrying two boolean strings. A mouse press left of the drop-down arrow toggles between
 * Off and the last non-Off choice, which is kept in indexCur, and sends at once. Picking from the
 * list only updates indexCur.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

public class PureEEGs extends NeuroListBox {

	
	private String destination;
	
	private int indexOff;
	private int indexActive;
	private int indexOcularPlus;
	private int indexCur;
	

	
	public PureEEGs (final String destination) {
		this.destination = destination;
		setStyleName("gwt-ListBox neuro-listbox-pureeeg");
		
		// WARNING: Order of entries is crucial! Do NOT change.
		addItem("Active");
		addItem("Ocular+");
		addItem("Off");

		// These indices must match the addItem order above.
		indexOff = 2;
		indexActive = 0;
		indexOcularPlus = 1;
		indexCur = indexActive;
		
		// Starts at Off while indexCur is Active, so the first toggle turns on Active.
		setSelectedIndex(indexOff);
		
		addMouseDownHandler(new MouseDownHandler() {
			public void onMouseDown(MouseDownEvent event) {
		    	// Treats the right-hand strip, as wide as the box is high, as the arrow; presses
		    	// left of it skip the native drop-down.
		    	if (event.getX() < getOffsetWidth() - getOffsetHeight()) {
		    		event.preventDefault();
		    		
		    		onToggle();
					fire();
		    	}
			}
		});
		addChangeHandler(new ChangeHandler() {
			public void onChange(ChangeEvent event) {
				onSelect();
			}
		});
	}
	
	
	/**
	 * The eye flag wins: (false, true) and (true, true) both select Ocular+, and (false, false)
	 * selects Off. Nothing is sent.
	 */
	public void set (final boolean removeArtifacts, final boolean removeEyeArtifacts) {
		int index = indexOff;
		if (removeArtifacts) {
			index = indexActive;
		}
		if (removeEyeArtifacts) {
			index = indexOcularPlus;
		}
		setSelectedIndex(index);
		onSelect();
	}

	/**
	 * Is called when the user presses the mouse left of the drop down arrow.
	 */
	private void onToggle () {
		int index = (getSelectedIndex() == indexOff) ? indexCur : indexOff;
		setSelectedIndex(index);
	}
	
	private void onSelect () {
		if (getSelectedIndex() != indexOff) {
			indexCur = getSelectedIndex();
		}
	}
	
	/**
	 * Sends the selected artifact removal mode to the destination.
	 */
	@Override
	protected void fire () {
		// Off sends "false","false"; Active sends "true","false"; Ocular+ sends "true","true".
		final boolean removeArtifacts = (getSelectedIndex() != indexOff);
		final boolean removeEyeArtifacts = (getSelectedIndex() == indexOcularPlus);

		IEvent e = EventManager.getInstance().createEvent("removeArtifacts");
    	e.setDestination(destination);
        e.setDiscardInfo(EventDiscardInfo.Single);
        String[] payload = new String[]{
        	removeArtifacts+"", removeEyeArtifacts+""
        };
        e.setPayload(payload);
        e.sendAsync();
	}
	
	
	
}
