/*
 * Image button that lets a gesture started on it drive an alternate action through the shared disc
 * interaction. A press or touch start hands act to the interaction as the alternate for that
 * gesture. Moves and releases on the button go to the interaction's normal handlers, which drag
 * and end the alternate until the release clears it. The button's release handlers also stop the
 * event themselves, since the interaction returns early without doing so when no press is active.
 */
package com.dalvelia.web.app.maskeditor.client.gallery;

import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.lib.shared.client.action.IAction;

//----------------------------------------------------------------------------------------------------
public class MaskHandle {

	/**
	 * Public so the caller can place the button in a panel.
	 */
	public Image btn;
	/**
	 * Passed as the alternate on every press or touch start on the button.
	 */
	protected IAction act;
	
	//----------------------------------------------------------------------------------------------------
    public MaskHandle( String title, String iconUrl, IAction action, final MaskGalleryDiscInteraction interaction ) {
    	super();
		btn = new Image( iconUrl );
		btn.setTitle( title );
		act = action;
		btn.addMouseDownHandler(new MouseDownHandler() {
			@Override
			public void onMouseDown(MouseDownEvent event) {
				// The interaction sets the alternate, starts it and stops the press event.
				interaction.onAlternateDown( event, act );
			}
		});
		btn.addTouchStartHandler(new TouchStartHandler() {
			@Override
			public void onTouchStart(TouchStartEvent event) {
				interaction.onAlternateStart( event, act );
			}
		});
		btn.addMouseMoveHandler(new MouseMoveHandler() {
			@Override
			public void onMouseMove(MouseMoveEvent event) {
				// Lets a drag that starts on the button keep driving the alternate while the
				// pointer moves over it.
				interaction.onMouseMove( event );
			}
		});
		btn.addTouchMoveHandler(new TouchMoveHandler() {
			@Override
			public void onTouchMove(TouchMoveEvent event) {
				interaction.onTouchMove( event );
			}
		});
		btn.addMouseUpHandler(new MouseUpHandler() {
			@Override
			public void onMouseUp(MouseUpEvent event) {
				interaction.onMouseUp( event );
	            // Still needed when no press is active, because the interaction then returns
	            // before stopping the event.
	            event.stopPropagation(); //stop propagation to other handlers
	            event.preventDefault(); //and for browser (e.g. text-active due to drag)
			}
		});
		btn.addTouchEndHandler(new TouchEndHandler() {
			@Override
			public void onTouchEnd(TouchEndEvent event) {
				interaction.onTouchEnd( event );
	            event.stopPropagation(); //stop propagation to other handlers
	            event.preventDefault(); //and for browser (e.g. text-active due to drag)
			}
		});
    } //MaskHandle

	//----------------------------------------------------------------------------------------------------
	public void setSize( int s ) {
		// Pixel size, then the same size as CSS strings, then pixel size again; all three use the
		// same s.
		btn.setPixelSize( s, s );
		btn.setSize( s + "px", s + "px" );
		btn.setPixelSize( s, s );
	} //setSize
	
} //end of class MaskHandle
