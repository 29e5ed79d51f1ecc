/*
 * Handles mouse events for one DsPanel: a mouse press makes that panel the focused one, while
 * move, up and over events arrive but are ignored.
 */
package com.dalvelia.web.app.dcm.client.hp.disp.pg;

import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;

public class DsMouseHandler implements MouseDownHandler, MouseMoveHandler, MouseUpHandler, MouseOverHandler {
	protected DsPanel dsPanel;
	
	public DsMouseHandler(DsPanel dsPanel) {
		this.dsPanel = dsPanel;
	}

	
	@Override
	public void onMouseOver(MouseOverEvent event) {

	}

	@Override
	public void onMouseDown(MouseDownEvent event) {
		// Delegates to DsPanel.setInFocus, which notifies the panel's callback before restyling
		// the panel as focused.
		dsPanel.setInFocus();
	}

	@Override
	public void onMouseMove(MouseMoveEvent event) {
	}

	@Override
	public void onMouseUp(MouseUpEvent event) {
	}
	

}
