/*
 * Gallery tile for one mask: a background image with a MaskIcon drawn from the mask's colour,
 * alpha and enabled state, where a short press selects the mask and a longer drag rotates the
 * disc. register sends wheel and mouse move events straight to the shared
 * MaskGalleryDiscInteraction, but wraps press, release and the touch handlers so they can measure
 * how far the pointer travelled. A travel under 10 pixels, counted as the x distance plus the y
 * distance, counts as a click: the disc is notified of the selected id and the interaction is
 * cancelled. onAttach rebuilds the image and icon through setImage, and onDetach clears them, so
 * the tile's content is recreated on each attach.
 */
package com.dalvelia.web.app.maskeditor.client.gallery;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Image;
import com.hydro4ge.raphaelgwt.client.Raphael;
import com.dalvelia.web.app.maskeditor.client.Mask;
import com.dalvelia.web.lib.shared.client.gui.gallery.GalleryElement;

//----------------------------------------------------------------------------------------------------
public class MaskGalleryElement extends GalleryElement {

	/**
	 * Taken from the mask at construction; update does not change it, so lookups by id use this
	 * value.
	 */
	protected String id;
	/**
	 * Size strings as given to setSize, e.g. "48px"; null until then, and setImage only resizes
	 * its image once they are set.
	 */
	protected String width;
	protected String height;
	protected HandlerRegistration hanWheel;
	protected HandlerRegistration hanDown;
	protected HandlerRegistration hanMove;
	protected HandlerRegistration hanUp;
	protected HandlerRegistration hanStart;
	protected HandlerRegistration hanDrag;
	protected HandlerRegistration hanStop;
	protected Mask mask;
	/**
	 * Null until setImage runs with Raphael support; every use of it is guarded.
	 */
	protected MaskIcon disp;
	
	//----------------------------------------------------------------------------------------------------
	public MaskGalleryElement( Mask mask, Image img ) {
		// The image arguments are not stored; the tile's content is built later by setImage.
		super( "plg-tf-gallery" );
		this.mask = mask;
		this.id = mask.getId();
	} //MaskGalleryElement

	//----------------------------------------------------------------------------------------------------
	public MaskGalleryElement( Mask mask, Image img, Image btn ) {
		super( "plg-tf-gallery" );
		this.mask = mask;
		this.id = mask.getId();
	} //MaskGalleryElement

	//----------------------------------------------------------------------------------------------------
	public void update( Mask mask ) {
		// The new mask is kept even without an icon, so a later setImage draws from it.
		this.mask = mask;
		if ( disp != null ) {
			disp.update( mask );
			disp.draw();
		}
	} //update

	//----------------------------------------------------------------------------------------------------
	@Override
	protected void onAttach() {
		// The argument is ignored by setImage, so passing null still builds the background image
		// and the icon.
		setImage( null );
		if ( disp != null ) disp.update( mask );
		super.onAttach();
	} //onAttach

	//----------------------------------------------------------------------------------------------------
	@Override
	protected void onDetach() {
		// Removes the image and icon; onAttach builds new ones.
		clear();
		super.onDetach();
	} //onDetach
	
	//----------------------------------------------------------------------------------------------------
	public void register( MaskGalleryDiscInteraction interaction, MaskGalleryDisc han ) {
		// Mutable holder so the anonymous handlers below can share positions across events, since
		// captured locals must be final.
		final class Pos {
			public int x = 0;
			public int y = 0;
		}
		// p holds the gesture's start position, m the latest touch position.
		final Pos p = new Pos();
		final Pos m = new Pos();
		MouseDownHandler md = new MouseDownHandler() {
			@Override
			public void onMouseDown(MouseDownEvent event) {
				// Client coordinates for the mouse, while touch uses coordinates relative to the
				// disc element; each is only compared with itself.
				p.x = event.getClientX(); p.y = event.getClientY(); //memorize start position
				interaction.onMouseDown( event );
			}
		};
		MouseUpHandler mu = new MouseUpHandler() {
			@Override
			public void onMouseUp(MouseUpEvent event) {
				int x = event.getClientX(), y = event.getClientY();
				// Example: press at (100,50), release at (104,53) gives 4 + 3 = 7, a click;
				// release at (110,50) gives 10, which is not below 10, so the drag ends normally.
				if ( Math.abs( p.x - x ) + Math.abs( p.y - y ) < 10 ) { //still small movement, not good for spinning
					han.notifyMaskSelected( getId() ); //directly forward click to disc handler
					// cancel clears the press flag without ending the action started on press.
					interaction.cancel();
				}
				else
					interaction.onMouseUp( event );
			}
		};
		TouchStartHandler ts = new TouchStartHandler() {
			@Override
			public void onTouchStart(TouchStartEvent event) {
				// Zero marks the positions as unset for the touch move handler.
				p.x = 0; p.y = 0; m.x = 0; m.y = 0; //new gesture, reset positions
				interaction.onTouchStart( event );
			}
		};
		TouchMoveHandler tm = new TouchMoveHandler() {
			@Override
			public void onTouchMove(TouchMoveEvent event) {
				JsArray<Touch> touches = event.getTouches(); //consider last touch always
	            Touch touch = touches.get( touches.length() - 1 );
	            // Zero marks "not yet set"; p is reset on touch start, so the first touch move of
	            // each gesture initializes it.
	            if ( p.x == 0 ) {
					p.x = touch.getRelativeX( han.getElement() ); p.y = touch.getRelativeY( han.getElement() ); m.x = p.x; m.y = p.y; //first init
	            }
	            else {
					m.x = touch.getRelativeX( han.getElement() ); m.y = touch.getRelativeY( han.getElement() ); //memorize for comparison
	            }
				// Positions are recorded before forwarding, and the forwarded move also drags the
				// action.
				interaction.onTouchMove( event );
			}
		};
		TouchEndHandler te = new TouchEndHandler() {
			@Override
			public void onTouchEnd(TouchEndEvent event) {
				// A tap with no touch move leaves p and m both at zero, a distance of 0, so it
				// counts as a selection.
				if ( Math.abs( p.x - m.x ) + Math.abs( p.y - m.y ) < 10 ) { //still small movement, not good for spinning
					han.notifyMaskSelected( getId() ); //directly forward click to disc handler
					interaction.cancel();
				}
				else
					interaction.onTouchEnd( event );
			}
		};
		// Only press, release and the touch events are wrapped; wheel and mouse move need no
		// distance check.
		hanWheel = addDomHandler( interaction, MouseWheelEvent.getType() );
		hanDown = addDomHandler( md, MouseDownEvent.getType() );
		hanMove = addDomHandler( interaction, MouseMoveEvent.getType() );
		hanUp = addDomHandler( mu, MouseUpEvent.getType() );
		hanStart = addDomHandler( ts, TouchStartEvent.getType() );
		hanDrag = addDomHandler( tm, TouchMoveEvent.getType() );
		hanStop = addDomHandler( te, TouchEndEvent.getType() );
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
		hanWheel = null; hanDown = null; hanMove = null; hanUp = null;
		hanStart = null; hanDrag = null; hanStop = null;
	} //unregister
	
	//----------------------------------------------------------------------------------------------------
	@Override
	public void setSize(String width, String height) {
		this.width = width;
		this.height = height;
		super.setSize( width, height );
		// Drops the last two characters, so a two-letter unit such as px is expected: "48px" gives
		// 48, the value handed to the icon.
		int wi = Integer.parseInt( width.substring( 0, width.length() - 2 ) );
		int hi = Integer.parseInt( height.substring( 0, height.length() - 2 ) );
		if ( img != null ) img.setSize( width, height );
		if ( disp != null ) disp.setSize( wi, hi );
	} //setSize

	//----------------------------------------------------------------------------------------------------
	public void setSize(int width, int height) {
		// Going through the string version stores the width and height strings, then the pixel
		// sizes are applied again.
		setSize( width + "px", height + "px" );
		super.setPixelSize( width, height );
		if ( img != null ) img.setPixelSize( width, height );
		if ( disp != null ) disp.setSize( width, height );
	} //setSize

	//----------------------------------------------------------------------------------------------------
	public String getId() {
		return id;
	} //getId

	//----------------------------------------------------------------------------------------------------
	public void setImage( Image img ) {
		// Each call replaces the background image and, with Raphael support, the icon drawn from
		// the mask; a preview is not shown, the icon stands for it.
		clear(); //earlier background image and icon
		// The same background file is used for every tile, whatever image was passed in.
		this.img = new Image( "bgdMask.png" ); //background image
		this.img.setStylePrimaryName( this.style );
		add( this.img, 0, 0 );
		// A base size of -1 is replaced by 20 before the icon is created.
		if ( super.width == -1 ) super.width = 20;
		if ( super.height == -1 ) super.height = 20;
		if ( Raphael.isSupported() ) {
			// The icon's constructor draws while its own size is still zero, so nothing appears
			// until its setSize runs, as done below when size strings are stored.
			disp = new MaskIcon( super.width, super.height );
			disp.update( mask );
			disp.setStylePrimaryName( this.style );
			add( disp, 0, 0 );
		}
		// Only true after setSize has run; otherwise the image and icon keep their initial sizes.
		if ( width != null ) {
			this.img.setSize( width, height );
			if ( disp != null ) disp.setSize( super.width, super.height );
		}
	} //setImage

	//----------------------------------------------------------------------------------------------------
	@Override
    public void onBrowserEvent(Event event) {
    	// Base handling runs first so registered handlers still fire before the event is stopped.
    	super.onBrowserEvent( event );
		int type = event.getTypeInt();
		//context menu, scroll and mouse wheel events as well as DOMMouseScroll are consumed here
        if ( 262144 != type && 16384 != type &&
        	131072 != type && !"DOMMouseScroll".equals( event.getType() ) ) {
        	// All other events keep their default browser behaviour and continue to propagate.
        	return;
        }
        event.stopPropagation(); //stop propagation to other handlers
        event.preventDefault(); //and for browser (e.g. text-active due to drag)
	} //onBrowserEvent

} //end of class MaskGalleryElement
