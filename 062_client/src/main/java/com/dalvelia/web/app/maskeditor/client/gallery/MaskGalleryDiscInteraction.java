/*
 * Routes mouse, wheel and touch input on a gallery disc to a disc-rotating action, or to a
 * one-gesture alternate action, as a start, drag and end sequence. register creates the rotate
 * action, keeps the disc element as the origin for coordinates, and adds this object as the
 * handler for seven event types; unregister removes them again. The down flag, set on press and
 * cleared on release or cancel, gates move and release, so an action only receives drag and end
 * after a start. onAlternateDown and onAlternateStart store the alternate before forwarding the
 * press, and a release clears it, so the next gesture goes back to the main action. Wheel events
 * always reach the main action, whether or not an alternate is set.
 */
package com.dalvelia.web.app.maskeditor.client.gallery;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Element;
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

//----------------------------------------------------------------------------------------------------
public class MaskGalleryDiscInteraction implements MouseWheelHandler, MouseDownHandler, MouseMoveHandler, MouseUpHandler, TouchStartHandler, TouchMoveHandler, TouchEndHandler {

	/**
	 * Kept so unregister can remove each handler; null whenever no handler is registered.
	 */
	protected HandlerRegistration hanWheel;
	protected HandlerRegistration hanDown;
	protected HandlerRegistration hanMove;
	protected HandlerRegistration hanUp;
	protected HandlerRegistration hanStart;
	protected HandlerRegistration hanDrag;
	protected HandlerRegistration hanStop;
	/**
	 * True between a press and its release; move and release handlers ignore events while it is
	 * false, for mouse and touch alike.
	 */
	protected boolean down = false;
	/**
	 * Set by register; every press, drag and release goes here when no alternate is set, and every
	 * wheel event goes here.
	 */
	protected IAction action;
	/**
	 * Action for the current gesture only; set before the press is forwarded and cleared on
	 * release.
	 */
	protected IAction alternate;
	/**
	 * Element that all pointer coordinates are measured against, so actions receive disc-local
	 * positions.
	 */
	protected Element el;
	
	//----------------------------------------------------------------------------------------------------
	public void register( MaskGalleryDisc discInteraction ) {
		action = new RotateDiscAction( discInteraction ); //just shortcut in this GalleryDisc case
		el = discInteraction.getElement();
		// Without this, a second register call would leave the earlier handlers attached, and
		// every event would then reach this object twice.
		unregister(); //make sure no event left
		hanWheel = discInteraction.addDomHandler( this, MouseWheelEvent.getType() );
		hanDown = discInteraction.addDomHandler( this, MouseDownEvent.getType() );
		hanMove = discInteraction.addDomHandler( this, MouseMoveEvent.getType() );
		hanUp = discInteraction.addDomHandler( this, MouseUpEvent.getType() );
		hanStart = discInteraction.addDomHandler( this, TouchStartEvent.getType() );
		hanDrag = discInteraction.addDomHandler( this, TouchMoveEvent.getType() );
		hanStop = discInteraction.addDomHandler( this, TouchEndEvent.getType() );
	} //register
	
	//----------------------------------------------------------------------------------------------------
	public void unregister() {
		if ( hanWheel != null ) hanWheel.removeHandler();
		if ( hanDown != null ) hanDown.removeHandler();
		if ( hanMove != null ) hanMove.removeHandler();
		if ( hanUp != null ) hanUp.removeHandler();
		if ( hanStart != null ) hanStart.removeHandler();
		if ( hanDrag != null ) hanDrag.removeHandler();
		if ( hanStop != null ) hanStop.removeHandler();
		// Nulling the fields makes a repeated unregister call do nothing.
		hanWheel = null; hanDown = null; hanMove = null; hanUp = null;
		hanStart = null; hanDrag = null; hanStop = null;
	} //unregister

	//----------------------------------------------------------------------------------------------------
	public void onAlternateDown( MouseDownEvent event, IAction alternate ) {
		// Stored first because onMouseDown picks its target by testing alternate.
		this.alternate = alternate;
		onMouseDown( event );
	} //onAlternateDown
	
	//----------------------------------------------------------------------------------------------------
	public void onAlternateStart( TouchStartEvent event, IAction alternate ) {
		this.alternate = alternate;
		onTouchStart( event );
	} //onAlternateStart
	
	//----------------------------------------------------------------------------------------------------
	@Override
	public void onMouseDown(MouseDownEvent event) {
		int x = event.getRelativeX( el );
		int y = event.getRelativeY( el );
		down = true;
		// start receives the position followed by four zero arguments.
		if ( alternate != null ) alternate.start( x, y, 0, 0, 0, 0 ); //just shortcut
		else action.start( x, y, 0, 0, 0, 0 ); //just shortcut
		event.stopPropagation(); //stop propagation to other handlers
		event.preventDefault(); //and for browser (e.g. text-active due to drag)
	} //onMouseDown
	
	//----------------------------------------------------------------------------------------------------
	@Override
	public void onMouseMove(MouseMoveEvent event) {
		if ( !down ) return; //only if mouse is down
		if ( alternate != null ) alternate.drag( event.getRelativeX( el ), event.getRelativeY( el ) );
		else action.drag( event.getRelativeX( el ), event.getRelativeY( el ) );
		event.stopPropagation(); //stop propagation to other handlers
		event.preventDefault(); //and for browser (e.g. text-active due to drag)
	} //onMouseMove
	
	//----------------------------------------------------------------------------------------------------
	@Override
	public void onMouseUp(MouseUpEvent event) {
		if ( !down ) return; //only if mouse is down
		if ( alternate != null ) alternate.end();
		else action.end();
		// Clearing the alternate here ends its gesture; the next press goes to the main action
		// unless another alternate is set first.
		alternate = null;
		down = false;
		event.stopPropagation(); //stop propagation to other handlers
		event.preventDefault(); //and for browser (e.g. text-active due to drag)
	} //onMouseUp
	
	//----------------------------------------------------------------------------------------------------
	@Override
	public void onMouseWheel(MouseWheelEvent event) {
		// Not gated by down and not stopped or prevented; the tick count from MouseWheelUtils is
		// passed as the second argument.
		action.scroll( 0, MouseWheelUtils.getTicks( event ), 0, 0, 0 );
	} //onMouseWheel
	
	//----------------------------------------------------------------------------------------------------
	@Override
	public void onTouchStart(TouchStartEvent event) {
		JsArray<Touch> touches = event.getTouches();
		// With several fingers down, the most recently added touch drives the action.
		Touch touch = touches.get( touches.length() - 1 ); //always consider last touch
		int x = touch.getRelativeX( el );
		int y = touch.getRelativeY( el );
		down = true;
		if ( alternate != null ) alternate.start( x, y, 0, 0, 0, 0 ); //just shortcut
		else action.start( x, y, 0, 0, 0, 0 ); //just shortcut
		event.stopPropagation(); //stop propagation to other handlers
		event.preventDefault(); //and for browser (e.g. text-active due to drag)
	} //onTouchStart
	
	//----------------------------------------------------------------------------------------------------
	@Override
	public void onTouchMove(TouchMoveEvent event) {
		// The same flag as for the mouse, so a touch move only reaches an action after a touch or
		// mouse start.
		if ( !down ) return; //only if mouse is down
		JsArray<Touch> touches = event.getTouches();
		Touch touch = touches.get( touches.length() - 1 ); //always consider last touch
		if ( alternate != null ) alternate.drag( touch.getRelativeX( el ), touch.getRelativeY( el ) );
		else action.drag( touch.getRelativeX( el ), touch.getRelativeY( el ) );
		event.stopPropagation(); //stop propagation to other handlers
		event.preventDefault(); //and for browser (e.g. text-active due to drag)
	} //onTouchMove
	
	//----------------------------------------------------------------------------------------------------
	@Override
	public void onTouchEnd(TouchEndEvent event) {
		if ( !down ) return; //only if mouse is down
		if ( alternate != null ) alternate.end();
		else action.end();
		alternate = null;
		down = false;
		event.stopPropagation(); //stop propagation to other handlers
		event.preventDefault(); //and for browser (e.g. text-active due to drag)
	} //onTouchEnd
	
	//----------------------------------------------------------------------------------------------------
	public void cancel() {
		// Clears only the press flag, without calling end on any action and without clearing the
		// alternate; later move and release events are then ignored until the next press.
		down = false;
	} //cancel
	
	//----------------------------------------------------------------------------------------------------
	public IAction getAction() {
		return action;
	} //getAction
	
} //end of class MaskGalleryDiscInteraction
