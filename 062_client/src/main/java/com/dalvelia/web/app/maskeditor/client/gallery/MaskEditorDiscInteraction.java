/*
 * Passes mouse move, up and out events on the mask control panel back to that panel's own
 * handlers, along with the event's coordinates. register adds the three DOM handlers and keeps
 * their registrations so that unregister can remove them again.
 */
package com.dalvelia.web.app.maskeditor.client.gallery;

import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.maskeditor.client.composite.IMaskControlPanel;

public class MaskEditorDiscInteraction implements MouseOutHandler, MouseMoveHandler, MouseUpHandler {
	
	protected IMaskControlPanel controlPanel;
	protected HandlerRegistration hanOut;
	protected HandlerRegistration hanMove;
	protected HandlerRegistration hanUp;
	
	public MaskEditorDiscInteraction() {
		
	}
	
	public void register(IMaskControlPanel controlPanel) {
		this.controlPanel = controlPanel;
		// The control panel must also be an AbsolutePanel, or this cast throws ClassCastException.
		AbsolutePanel cp = (AbsolutePanel) controlPanel;
		hanOut = cp.addDomHandler(this, MouseOutEvent.getType());
		hanMove = cp.addDomHandler(this, MouseMoveEvent.getType());
		hanUp = cp.addDomHandler(this, MouseUpEvent.getType());
	}
	
	/**
	 * The null checks let this run before register or twice; clearing the registrations makes a
	 * second call do nothing.
	 */
	public void unregister() {
		if (hanOut != null) hanOut.removeHandler();
		if (hanMove != null) hanMove.removeHandler();
		if (hanUp != null) hanUp.removeHandler();
		hanOut = null;
		hanMove = null;
		hanUp = null;
	}
	
	@Override
	public void onMouseMove(MouseMoveEvent event) {
		// controlPanel is set in register before any handler is added, so it is present whenever
		// an event arrives here.
		controlPanel.onMouseMove(event.getX(), event.getY(), event);
	}
	
	@Override
	public void onMouseUp(MouseUpEvent event) {
		controlPanel.onMouseUp(event.getX(), event.getY(), event);
	}
	
	@Override
	public void onMouseOut(MouseOutEvent event) {
		controlPanel.onMouseOut(event.getX(), event.getY(), event);
	}
	
}
