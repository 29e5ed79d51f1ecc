/*
 * Turns mouse, wheel and touch input on a gallery disc into start, drag, end and scroll calls on a
 * RotateDiscAction built for that disc. register must run before any event, because it creates the
 * action and sets the element that positions are measured against; it drops earlier registrations
 * first, so calling it again replaces them rather than stacking. The down flag is set by a press
 * or touch start on the disc and cleared by an end or cancel, and moves and ends are acted on only
 * while it is set. For touches, the last entry in the event's touch list is the one tracked.
 */
package com.dalvelia.web.app.tfeditor.client.gallery;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.dalvelia.web.lib.shared.client.action.IAction;
import com.dalvelia.web.lib.shared.client.action.RotateDiscAction;
import com.dalvelia.web.lib.shared.client.utils.MouseWheelUtils;

public class TFGalleryDiscInteraction 
	implements MouseWheelHandler, MouseDownHandler, MouseMoveHandler, MouseUpHandler,
		TouchStartHandler, TouchMoveHandler, TouchEndHandler {

	protected HandlerRegistration hanWheel;
	protected HandlerRegistration hanDown;
	protected HandlerRegistration hanMove;
	protected HandlerRegistration hanUp;
    protected HandlerRegistration hanStart;
	protected HandlerRegistration hanDrag;
	protected HandlerRegistration hanStop;
	
    /**
     * Gates drag and end handling: set by a press or touch start on the disc, cleared by an end or
     * cancel.
     */
    protected boolean down = false;
    
    protected IAction action;
    
    /**
     * Pointer positions are taken relative to this element.
     */
    protected Element el;
    
	public void register(TFGalleryDisc disc){
		// A new action per register, so getAction always returns the one built by the latest call.
		action = new RotateDiscAction(disc);
		el = disc.getElement();
		// Clears registrations from any earlier call, so repeated attachElements calls do not
		// leave duplicate handlers.
		this.unregister();
		hanWheel = disc.addDomHandler(this, MouseWheelEvent.getType());
        hanDown = disc.addDomHandler(this, MouseDownEvent.getType());
        hanMove = disc.addDomHandler(this, MouseMoveEvent.getType());
        hanUp = disc.addDomHandler(this, MouseUpEvent.getType());
        hanStart = disc.addDomHandler(this, TouchStartEvent.getType());
        hanDrag = disc.addDomHandler(this, TouchMoveEvent.getType());
        hanStop = disc.addDomHandler(this, TouchEndEvent.getType());
	}
	
	public void unregister() {
        if(hanWheel != null) hanWheel.removeHandler();
        if(hanDown != null) hanDown.removeHandler();
        if(hanMove != null) hanMove.removeHandler();
        if(hanUp != null) hanUp.removeHandler();
        if(hanStart != null) hanStart.removeHandler();
        if(hanDrag != null) hanDrag.removeHandler();
        if(hanStop != null) hanStop.removeHandler();
        hanWheel = null;
        hanDown = null;
        hanMove = null;
        hanUp = null;
        hanStart = null;
        hanDrag = null;
        hanStop = null;
    }
	
    @Override
	public void onMouseDown(MouseDownEvent event) {
    	int x = event.getRelativeX(el);
    	int y = event.getRelativeY(el);
        down = true;
        action.start(x, y, 0, 0, 0, 0);
        // Cancelling the default keeps the browser from selecting text or dragging images while
        // the disc turns, and stopping propagation keeps parents from seeing the press.
        event.stopPropagation();
        event.preventDefault();
	}
    
    @Override
	public void onMouseMove(MouseMoveEvent event) {
        // Moves without a press on the disc are ignored and left to propagate.
        if(!down){
        	return;
        }
        // The button was released where the disc got no mouse up (another widget, outside the
        // frame): end the drag now instead of rotating on.
        if (!isButtonPressed(event.getNativeEvent())) {
        	action.end();
        	down = false;
        	return;
        }
        action.drag(event.getRelativeX(el), event.getRelativeY(el));
        event.stopPropagation();
        event.preventDefault();
	}
    
    @Override
	public void onMouseUp(MouseUpEvent event) {
        // A release with no press on the disc is ignored and its event left untouched.
        if(!down){
        	return;
        }
        action.end();
        down = false;
        
        event.stopPropagation();
        event.preventDefault();
	}
    
    @Override
	public void onMouseWheel(MouseWheelEvent event) {
    	// Not gated by down and does not stop propagation; TFGalleryDisc.onBrowserEvent cancels
    	// the page scroll for wheel events.
    	action.scroll(0, MouseWheelUtils.getTicks(event), 0, 0, 0);
	}

    @Override
	public void onTouchStart(TouchStartEvent event) {
    	JsArray<Touch> touches = event.getTouches();
    	// getTouches lists every finger on the screen, not only this target's; the last listed one
    	// drives the rotation.
    	Touch touch = touches.get(touches.length()-1);
		int x = touch.getRelativeX(el);
    	int y = touch.getRelativeY(el);
        down = true;
        action.start(x, y, 0, 0, 0, 0);
        event.stopPropagation();
        // Cancelling touchstart stops the browser from scrolling or zooming and from emitting
        // emulated mouse events, so a tap does not also reach onMouseDown.
        event.preventDefault();
	}
    
    @Override
	public void onTouchMove(TouchMoveEvent event) {
        if(!down){
        	return;
        }
    	JsArray<Touch> touches = event.getTouches();
    	Touch touch = touches.get(touches.length()-1);
        action.drag(touch.getRelativeX(el), touch.getRelativeY(el));
        event.stopPropagation();
        event.preventDefault();
	}
    
    @Override
	public void onTouchEnd(TouchEndEvent event) {
        if(!down){
        	return;
        }
        // No position is read, since the lifted finger is no longer in getTouches.
        action.end();
        down = false;
        
        event.stopPropagation();
        event.preventDefault();
	}

	/**
	 * Drops the drag state without calling end on the action, so following moves are ignored.
	 */
	public void cancel() {
		down = false;
	}

	/**
	 * Null before register has run.
	 */
	public IAction getAction() {
		return action;
	}

	/**
	 * Whether a mouse button is held during a move; true where the browser does not tell.
	 */
	protected static native boolean isButtonPressed(NativeEvent e) /*-{
		return e.buttons === undefined || e.buttons != 0;
	}-*/;

}
