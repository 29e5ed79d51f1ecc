/*
 * Relays mouse move, up and out events on a control panel back to that same panel, passing the
 * event's x and y plus the event itself. register must run before any event arrives, since all
 * three handlers call the stored panel, and the panel object must also be an AbsolutePanel so the
 * handlers can be attached to it. unregister removes all three registrations and nulls them, so
 * calling it twice, or before any register, does nothing.
 */
package com.dalvelia.web.app.tfeditor.client.gallery;

import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.tfeditor.client.composite.ITFControlPanel;

public class TFEditorDiscInteraction 
	implements MouseOutHandler, MouseMoveHandler, MouseUpHandler {
	
	protected ITFControlPanel controlPanel;
	
    protected HandlerRegistration hanOut;
    protected HandlerRegistration hanMove;
    protected HandlerRegistration hanUp;

    public void register(ITFControlPanel controlPanel){
    	this.controlPanel = controlPanel;
    	// The cast throws ClassCastException for a panel implementation that is not an
    	// AbsolutePanel.
    	AbsolutePanel cp = (AbsolutePanel)controlPanel;
        hanOut = cp.addDomHandler(this, MouseOutEvent.getType());
        hanMove = cp.addDomHandler(this, MouseMoveEvent.getType());
        hanUp = cp.addDomHandler(this, MouseUpEvent.getType());
    }

    public void unregister() {
        if(hanOut != null) hanOut.removeHandler();
        if(hanMove != null) hanMove.removeHandler();
        if(hanUp != null) hanUp.removeHandler();
        hanOut = null;
        hanMove = null;
        hanUp = null;
    }
    
    @Override
	public void onMouseMove(MouseMoveEvent event) {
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
