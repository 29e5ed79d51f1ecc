/*
 * Hosts the overlays of one rendered view in three layers, with a canvas that layers share for
 * drawing, and sends the panel's pointer input on to the owning widget. The constructor builds the
 * layers, either on the panels of two shared top planes or on this panel, and it also registers
 * the DOM handlers. resize sets up the canvas scale and passes the size to every layer. JSON
 * descriptors are routed to a layer by index through the add, update and paint methods. The check
 * methods ask each layer in index order for a hit, and clear unregisters the handlers and empties
 * the layers.
 */
package com.dalvelia.web.app.host.client.ovl;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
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
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.HostMsgWrapper;
import com.dalvelia.web.app.host.client.ILocalManipulationTarget;
import com.dalvelia.web.app.host.client.gui.DragDropUtil;
import com.dalvelia.web.app.host.client.gui.IRemoveCallback;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ITopOverlayPlane;
import com.dalvelia.web.app.host.client.vec.Matrix;
import com.dalvelia.web.app.host.client.wigs.IHPNoRemove;

import java.util.Map;

// the display for rendering overlays
public class OverlayDisplay extends AbsolutePanel implements IHPNoRemove, IOverlayRemoveCallback,
	MouseDownHandler, MouseMoveHandler, MouseUpHandler, MouseWheelHandler, TouchStartHandler, TouchMoveHandler,
	TouchEndHandler, DropHandler, DragOverHandler {
	
	/**
	 * Layer indexes into overlays; hit tests ask layers in this order, so the top plane gets the
	 * first chance at a pointer event.
	 */
	public static final int TopOvls = 0; // overlays in top overlay plane
	public static final int GuiOvls = 1; // gui overlays in overlay layer
	public static final int RenOvls = 2; // overlays in rendering layer
	public static final int Layers = 3; // number of layers
	
	/**
	 * Current panel size in pixels; both start at 0 until resize stores a size.
	 */
	protected int width;
	protected int height;
	/**
	 * Indexes are TopOvls, GuiOvls and RenOvls.
	 */
	protected OverlayLayer[] overlays = new OverlayLayer[Layers];
	/**
	 * Owner of this display, which supplies the page size and is told when a lower layer empties;
	 * the event forwarding casts it to Widget, so it must be one.
	 */
	protected IRemoveCallback callback;
	/**
	 * UI path of the rendition, sent as the drop destination in onDrop.
	 */
	protected String id;
	
	protected HandlerRegistration hanDown;
	protected HandlerRegistration hanMove;
	protected HandlerRegistration hanUp;
	protected HandlerRegistration hanWheel;
	protected HandlerRegistration hanStart;
	protected HandlerRegistration hanTouch;
	protected HandlerRegistration hanEnd;
	protected HandlerRegistration hanDrag;
	protected HandlerRegistration hanDrop;
	/**
	 * Null when the browser has no canvas support; every canvas use is guarded against that.
	 */
	protected Canvas cv;
	/**
	 * Supplies the scale factor and the original size that set up the canvas drawing space.
	 */
	protected ILocalManipulationTarget lt;	
	
	// ctor
	public OverlayDisplay(IRemoveCallback callback, ITopOverlayPlane pgPlane, ITopOverlayPlane dsPlane, 
	    Matrix da2di, RenditionInfo renInfo) {
		
		// set style
		setStylePrimaryName("ovl-pan");
		this.callback = callback;
		this.id = renInfo.getUIPath();
		
	    // canvas for drawing commands
	    cv = Canvas.createIfSupported();		
	    // The top and GUI layers draw on the shared plane panels when planes are given, so their
	    // overlays stay in the planes' existing maps; without planes, all three layers sit on this
	    // panel.
	    lt = renInfo.getLocalInteractionTarget();
				
		// layers
		if(pgPlane != null) { // reuse layer
			overlays[TopOvls] = new OverlayLayer(pgPlane.getPanel(), da2di, pgPlane.getOverlays()); 
			overlays[GuiOvls] = new OverlayLayer(dsPlane.getPanel(), da2di, dsPlane.getOverlays());
		} else {
			overlays[TopOvls] = new OverlayLayer(this, da2di); 
			overlays[GuiOvls] = new OverlayLayer(this, da2di);
		}
		// With RenOvls 2 and Layers 3, this loop builds only the rendering layer.
		for (int i = RenOvls; i < overlays.length; i++) {
			overlays[i] = new OverlayLayer(this, da2di);
		}
		
		// register events
		hanDown = addDomHandler(this, MouseDownEvent.getType());
		hanMove = addDomHandler(this, MouseMoveEvent.getType());
		hanUp = addDomHandler(this, MouseUpEvent.getType());
		hanWheel = addDomHandler(this, MouseWheelEvent.getType());
		hanStart = addDomHandler(this, TouchStartEvent.getType());
		hanTouch = addDomHandler(this, TouchMoveEvent.getType());
		hanEnd = addDomHandler(this, TouchEndEvent.getType());
		hanDrag = addDomHandler(this, DragOverEvent.getType());
		hanDrop = addDomHandler(this, DropEvent.getType());
		
		// suppress context menu
		sinkEvents(Event.ONCONTEXTMENU);
		
		// add canvas if available
		if(cv != null) {
			// Placed at 0,0 first, so overlay widgets added later stack above the canvas.
			add(cv, 0, 0);
		}
	}
	
	// on load, apply current size
	@Override
	public void onLoad() {
		resize(width, height);
	}
	
	// handle resize
	public void resize(int width, int height) {
		
		// ignore same values
		if(this.width == width && this.height == height) {
			// Skips the canvas reset when the size is unchanged; a new coordinate space would wipe
			// the drawing.
			return;
		}
		
		this.width = width;
		this.height = height;
		
		// resize panel
		setSize(width + "px", height + "px");
		
		// resize canvas
		Context2d gc = null;		
		if(cv != null) {
			cv.setSize(width + "px", height + "px");
			// The backing store is set to the same pixel size as the CSS size, so one canvas unit
			// is one screen pixel before scaling.
			cv.setCoordinateSpaceWidth(width); 
			cv.setCoordinateSpaceHeight(height);			
			
			// scale canvas by the target's scale factor
			gc = cv.getContext2d();
			double scale = lt.scaled(1.0);
			// The restore drops the scale saved by the last resize, and save then marks the base
			// state for the next one. Without this pair a factor of 2 applied on two resizes would
			// compound to 4.
			gc.restore();
			gc.save();
			gc.scale(scale, scale);		
		}
					
		// all layers resize
		for (int i = 0; i < overlays.length; i++) {
			// All layers get the same scaled context, plus the target's original size, so they can
			// map overlay coordinates.
			overlays[i].resize(gc, width, height, lt.getOriginalWidth(), lt.getOriginalHeight());
		}
	}
	
	// accessors
	@Override
	public int getDisplayWidth() {
		return width;
	}
	@Override
	public int getDisplayHeight() {
		return height;
	}
	@Override
	public int getPageWidth() {
		return callback.getPageWidth();
	}
	@Override
	public int getPageHeight() {
		return callback.getPageHeight();
	}
	public Map<String, IOverlay> getOverlays(int ovlLayer) {
		if(overlays == null) {
			return null;
		}
		if(ovlLayer < 0 || ovlLayer >= overlays.length) {
			return null; // ignored
		}
		
		// Hands out the layer's own map, not a copy; out-of-range indexes give null.
		return overlays[ovlLayer].overlays;		
	}
		
	// containing element deleted
	@Override
	public void clear() {
		
		// clear layers
		for (int i = 0; i < overlays.length; i++) {
			overlays[i].clear();
		}
		
		// unregister events
		hanDown.removeHandler();
		hanMove.removeHandler();
		hanUp.removeHandler();
		hanStart.removeHandler();
		hanTouch.removeHandler();
		hanEnd.removeHandler();
		hanDrag.removeHandler();
		hanDrop.removeHandler();		
		
		super.clear();		
	}
	
	// delete only specified item in top layer
	@Override
	public void removeOverlay(IOverlay ovl) {
		// Removals through the callback interface always target the top layer, so they never
		// trigger checkRemove.
		removeOverlay(ovl, TopOvls);
	}
	public void removeOverlay(IOverlay ovl, int layerId) {
		OverlayLayer layer = overlays[layerId];
		layer.removeOverlay(ovl);
		
		// inform only about layers other than the top layer
		if(layerId != TopOvls && layer.isEmpty()) {
			// Emptying a GUI or rendering layer lets the owner decide whether to drop this
			// display.
			callback.checkRemove();		
		}
	}
	
	// add overlay to specified layer
	public IOverlay addOverlay(JSONObject ovlDescr, int layerId, GlobalInteractionController controller, RenditionInfo renInf) {
		if(overlays == null) {
			return null;
		}
		if(layerId < 0 || layerId >= overlays.length) {
			return null; // ignored
		}
		
		// The layer builds the overlay and passes this display to it as its remove callback.
		return overlays[layerId].addOverlay(ovlDescr, this, controller, renInf);
	}
	
	// check if all layers are empty
	public boolean isEmpty() {
		for (int i = 0; i < overlays.length; i++) {
			if(!overlays[i].isEmpty()) {
				return false;
			}
		}
		return true;
	}	
	
	// update all properties
	public void updateProperties(JSONObject info) {
		if(overlays == null) {
			return;
		}
		for (int i = 0; i < overlays.length; i++) {
			overlays[i].updateProperties(info);
		}		
	}	
	public void updateProperties() {
		if(overlays == null) {
			return;
		}
		for (int i = 0; i < overlays.length; i++) {
			overlays[i].updateProperties();
		}		
	}
	
	// sync overlays
	public void updateOverlays(JSONArray ovls, int ovlLayer, GlobalInteractionController controller, RenditionInfo renInfo, DelayedPainter dp) {
		
		// update specified layer
		OverlayLayer layer = overlays[ovlLayer];
		layer.updateOverlays(this, ovls, controller, renInfo, dp);
	}
	
	// paint overlays
	public void paintOverlays(JSONArray ovls, int ovlLayer, RenditionInfo renInfo) {
		
		// clear canvas
		Context2d gc = (cv != null) ?cv.getContext2d() : null;
		if(gc != null && ovlLayer != TopOvls) {
			// The canvas is shared, so painting any layer except the top one wipes it first. The
			// clear uses the original size because the context is already scaled.
			gc.clearRect(0, 0, lt.getOriginalWidth(), lt.getOriginalHeight());
		}
		
		// update specified layer
		OverlayLayer layer = overlays[ovlLayer];
		layer.paintOverlays(gc, ovls, renInfo);
	}	
		
	// check mouse down
	public boolean checkOverlayMouseDown(int xPos, int yPos, int button) {
		
		// dispatch down
		for (int i = 0; i < overlays.length; i++) {
			// The first layer that claims the press stops the search, so lower layers never see a
			// press handled above them.
			if(overlays[i].checkOverlayMouseDown(xPos, yPos, button)) {
				return true;
			}
		}
		return false;
	}
	
	// check mouse move
	public boolean checkOverlayMouseMove(int xPos, int yPos) {
		
		// dispatch move
		for (int i = 0; i < overlays.length; i++) {
			if(overlays[i].checkOverlayMouseMove(xPos, yPos)) {
				return true;
			}
		}
		return false;
	}
	
	// check mouse up
	public boolean checkOverlayMouseUp(int xPos, int yPos, int button) {
		
		// dispatch up
		for (int i = 0; i < overlays.length; i++) {
			if(overlays[i].checkOverlayMouseUp(xPos, yPos, button)) {
				return true;
			}
		}
		return false;
	}	
	
	// check mouse hover
	public String checkOverlayMouseHover(int xPos, int yPos) {
		
		// dispatch hover
		for (int i = 0; i < overlays.length; i++) {
			// Returns the first non-null string a layer reports, taken from the top layer down;
			// null means no overlay is under the pointer.
			String cs = overlays[i].checkOverlayMouseHover(xPos, yPos);
			if(cs != null) {
				return cs;
			}
		}
		return null;
	}
	
	// forward to callback widget
	@Override
	public void onMouseDown(MouseDownEvent event) {
		NativeEvent ne = event.getNativeEvent();
		// Replays the same native event on the owner widget, so input on overlays still reaches
		// the rendition's own handlers.
		MouseDownEvent.fireNativeEvent(ne, (Widget)callback, ((Widget)callback).getElement());
	}
	@Override
	public void onMouseMove(MouseMoveEvent event) {
		NativeEvent ne = event.getNativeEvent();
		MouseMoveEvent.fireNativeEvent(ne, (Widget)callback, ((Widget)callback).getElement());
	}
	@Override
	public void onMouseUp(MouseUpEvent event) {
		NativeEvent ne = event.getNativeEvent();
		MouseUpEvent.fireNativeEvent(ne, (Widget)callback, ((Widget)callback).getElement());
	}
	@Override
	public void onMouseWheel(MouseWheelEvent event) {
		NativeEvent ne = event.getNativeEvent();
		MouseWheelEvent.fireNativeEvent(ne, (Widget)callback, ((Widget)callback).getElement());
	}
	@Override
	public void onTouchStart(TouchStartEvent event) {
		NativeEvent ne = event.getNativeEvent();
		TouchStartEvent.fireNativeEvent(ne, (Widget)callback, ((Widget)callback).getElement());
	}
	@Override
	public void onTouchMove(TouchMoveEvent event) {
		NativeEvent ne = event.getNativeEvent();
		TouchMoveEvent.fireNativeEvent(ne, (Widget)callback, ((Widget)callback).getElement());
	}
	@Override
	public void onTouchEnd(TouchEndEvent event) {
		NativeEvent ne = event.getNativeEvent();
		TouchEndEvent.fireNativeEvent(ne, (Widget)callback, ((Widget)callback).getElement());
	}
	
	// handle all events, suppressing context menu, scroll and wheel
	@Override
	public void onBrowserEvent(Event event) {
		super.onBrowserEvent(event);
		
		// Context menu, scroll and wheel events get their browser defaults blocked here.
		// DOMMouseScroll is matched by name because it has no GWT type constant.
		if(Event.ONCONTEXTMENU == event.getTypeInt() || 
			Event.ONSCROLL == event.getTypeInt() ||
			Event.ONMOUSEWHEEL == event.getTypeInt() ||
			"DOMMouseScroll".equals(event.getType())) {
			event.stopPropagation();
			event.preventDefault();		
		}
	}
	
	// drag & drop: operation allowed
	@Override
	public void onDragOver(DragOverEvent event) {
		// Preventing the default marks the panel as a valid drop target; without it the browser
		// would refuse the drop.
		event.preventDefault();
		event.stopPropagation();
		
		// utility to handle drop entering
		DragDropUtil.handleDrag(event, (AbsolutePanel)(getParent().getParent().getParent()),
			HostMsgWrapper.Msg.DnDApplySetup());
	}
	
	// drag & drop: apply setup
	@Override
	public void onDrop(DropEvent event) {
		event.preventDefault();
		event.stopPropagation();
		// The drop is sent as an apply command, e.g. {"cmd":"apply","dst":"<id>"}, so it targets
		// this rendition's UI path.
		JSONObject cmd = new JSONObject();
		cmd.put("cmd", new JSONString("apply"));
		cmd.put("dst", new JSONString(id));				
		DragDropUtil.handleDrop(event, cmd);
	}	
}
