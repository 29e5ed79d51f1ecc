package com.dalvelia.web.app.maskeditor.client.composite;

import com.google.gwt.event.dom.client.HasMouseMoveHandlers;
import com.google.gwt.event.dom.client.HasMouseOutHandlers;
import com.google.gwt.event.dom.client.HasMouseUpHandlers;
import com.google.gwt.event.dom.client.HasTouchEndHandlers;
import com.google.gwt.event.dom.client.HasTouchMoveHandlers;
import com.google.gwt.event.dom.client.HasTouchStartHandlers;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.maskeditor.client.DisplaySetMasks;
import com.dalvelia.web.app.maskeditor.client.EventComm;
import com.dalvelia.web.app.maskeditor.client.FeedbackCompensator;
import com.dalvelia.web.app.maskeditor.client.Mask;

import java.util.List;

/**
 * Displays handles which allow to change the mask opacity and colorization value of the current mask.
 * 
 */
public class MaskControlPanel extends AbsolutePanel implements IMaskControlPanel, HasMouseMoveHandlers, HasMouseUpHandlers, HasMouseOutHandlers, HasTouchStartHandlers, HasTouchMoveHandlers, HasTouchEndHandlers {

	
	/* -----------------
	 * Members
	 */
	
	/**
	 * Handles the mouse and touch interaction with the ramps and handles.
	 */
	protected MaskControlInteraction interaction;
	
	/**
	 * This holds the display of the alpha ramp.
	 */
	protected Image rmpAlpha;
	
	/**
	 * This holds the display of the currently displayed alpha parameter of the active mask.
	 */
	protected Image hanAlpha;
	
	/**
	 * Keeps track of the alpha ramp state.
	 */
	protected FeedbackCompensator fcAlpha = new FeedbackCompensator();
	
	/**
	 * This holds the display of the colorization ramp.
	 */
	protected Image rmpColor;
	
	/**
	 * This holds the display of the currently displayed colorization parameter 
	 * of the active mask.
	 */
	protected Image hanColor;
	
	/**
	 * Keeps track of the colorization ramp state.
	 */
	protected FeedbackCompensator fcColor = new FeedbackCompensator();
	
	/**
	 * Sets the vertical position of the ramps.
	 */
	protected static final int top = 10;
	
	/**
	 * Initialization flag.
	 */
	protected boolean initialized = false;
	
	/**
	 * The current list of masks is displayed in the interface.
	 */
	protected List<Mask> masks;
	
	/**
	 * Remembers the identifier of the so far selected mask.
	 */
	protected String selMask;
	
	/**
	 * Remembers the dataset number.
	 * 
	 */
	protected int dsNr;
	
	/**
	 * Remembers the volume number.
	 * 
	 */
	protected int volIdx;
	
	
	/* -----------------
	 * Construction
	 */

	public MaskControlPanel() {
		setStylePrimaryName("control-panel");
		initialize();
	}

	
	/* -----------------
	 * IMaskControlPanel
	 */

	/**
	 * Initializes ramps and handlers.
	 */
	public void initialize() {
		
		// constants
		int width = 0;
		
		// --- interaction handler
		this.interaction = new MaskControlInteraction(this);
		// The panel itself receives move, up and out, so a drag keeps going while the pointer is
		// over the ramps or empty panel, not only over the handle.
		addMouseMoveHandler(interaction);
		addMouseUpHandler(interaction);
		addMouseOutHandler(interaction);
		
		addTouchMoveHandler(interaction);
		addTouchEndHandler(interaction);
		
		// --- Select image for the alpha ramp and handler
		this.rmpAlpha = new Image("rmpAlpha.png");
		// Width is still 0 here, and onResize sets the real ramp size once the panel has been laid
		// out.
		this.rmpAlpha.setPixelSize(width-2*5, 10);
		// The ramp starts 5 px in, so handle position 0 puts the 11-px handle's centre over its
		// left end. Position width puts it over the right end.
		add(rmpAlpha, 5, top);

		this.hanAlpha = new Image("handle.png"); 
		this.hanAlpha.setPixelSize(11, 20);
		// The 20-px handle at y 5 spans 5..25, centred on the 10-px ramp at 10..20. The colour
		// pair sits 20 px lower: the handle spans 25..45 and the ramp 30..40.
		add(hanAlpha, 0, 5);

		this.hanAlpha.addMouseDownHandler(interaction.getAlphaDownHandler(hanAlpha));
		this.hanAlpha.addMouseUpHandler(interaction.getMouseUpHandler());
		
		// A press on the ramp arms a drag without moving the handle, which jumps to the pointer on
		// the first move.
		this.rmpAlpha.addMouseDownHandler(interaction.getAlphaRampDownHandler());
		
		this.hanAlpha.addTouchStartHandler(interaction.getAlphaStartHandler(hanAlpha));
		this.hanAlpha.addTouchEndHandler(interaction.getTouchEndHandler());
		
		this.rmpAlpha.addTouchStartHandler(interaction.getAlphaRampStartHandler());
		
		// colorization ramp
		this.rmpColor = new Image("rmpColor.png");
		this.rmpColor.setPixelSize(width-2*5, 10);
		add(rmpColor, 5, top+20);
		
		this.hanColor = new Image("handle.png");
		this.hanColor.setPixelSize(11, 20);
		add(hanColor, 0, 25);
		
		this.hanColor.addMouseDownHandler(interaction.getColorDownHandler(hanColor));
		this.hanColor.addMouseUpHandler(interaction.getMouseUpHandler());
		
		this.rmpColor.addMouseDownHandler(interaction.getColorRampDownHandler());
		
		this.hanColor.addTouchStartHandler(interaction.getColorStartHandler(hanColor));
		this.hanColor.addTouchEndHandler(interaction.getTouchEndHandler());
		
		this.rmpColor.addTouchStartHandler(interaction.getColorRampStartHandler());
		
		// register
		EventComm.registerMaskHandler(this);
		// Context-menu events then reach onBrowserEvent, which cancels them, so no browser menu
		// opens over the controls.
		sinkEvents( Event.ONCONTEXTMENU );
	}
	
	@Override
	public void onLoad(){ 
		// Deferred by 100 ms so getOffsetWidth reports the laid-out width rather than 0.
		Timer t = new Timer(){ 
			@Override
			public void run() { 
				onResize();
			} 
		};
		t.schedule(100); 
	}
	
	@Override
	public void onBrowserEvent(Event event){
		// Every event dispatched to this widget, including ones bubbling from the child images,
		// stops here and loses its default action.
		event.stopPropagation();
		event.preventDefault();
		super.onBrowserEvent(event);
	}
	
	/**
	 * Sets the pixel size of the ramps.
	 */
	@Override
	public void onResize(){
		// change the size
		int width = getOffsetWidth();
		// 10 px narrower, leaving 5 px on each side to match the ramp offset in initialize.
		rmpAlpha.setPixelSize(width-2*5, 10);
		rmpColor.setPixelSize(width-2*5, 10);
	}

	
	/* -----------------
	 * IOverlappedWidget
	 */

	@Override
	public void onMouseMove(int x, int y, MouseMoveEvent e) {}

	@Override
	public void onMouseUp(int x, int y, MouseUpEvent e) {}

	@Override
	public void onMouseOut(int x, int y, MouseOutEvent e) {}

	
	/* -----------------
	 * IMasksHandler
	 */
	
	@Override
	public void notifyMasksAvailable(DisplaySetMasks dsPre) {
		
		// An empty list is ignored, and the previous masks and selection stay in place.
		if (dsPre.getMasks().isEmpty()) {
			return;
		}

		// remember all masks and the selection
		this.masks = dsPre.getMasks();
		this.selMask = dsPre.getSelected();
		
		updateUI();
	}
	
	@Override
	public void notifyPresetPreview(String preset, Image preview) {}

	@Override
	public void notifyMaskSelected(String preset) {
		this.selMask = preset;
		updateUI();
	}
	
	
	/* -----------------
	 * Public interface
	 */
	
	protected void updateUI() {
		
		// Nothing is shown until both a mask list and a selection have arrived, in either order.
		if (selMask == null)
			return;
		if (masks == null)
			return;

		// find the selected mask and show its values
		for (int i = 0; i < masks.size(); i++) {
			Mask msk = masks.get(i);
			// If no mask matches the selection, the handles stay where they are.
			if (selMask.equals(msk.getId())) {
				update(msk);
				return;
			}
		}
	}
	
	/**
	 * Updates the displayed values of a mask.
	 * @param msk The current mask.
	 */
	public void update(Mask msk) {
		
		// This must equal the track width used by MaskControlInteraction.move, or dragged and
		// displayed positions disagree.
		int width = getOffsetWidth() - 2*5;
		
		// --- update alpha value
		int posA = MaskControlInteraction.rel2dis(width, msk.getAlpha());
		// The handle moves only when the compensator's update returns true, and sendUpdateAlpha
		// feeds it the user's value first.
		if (fcAlpha.update(msk.getAlpha())) {
			setWidgetPosition(hanAlpha, posA, 5);
		}

		// --- update color value
		int posC = (int)(msk.getColorPos() * width);
		if (fcColor.update(msk.getColorPos())) {
			setWidgetPosition(hanColor, posC, 25);
		}
	}

	/**
	 * Sends the alpha value of the selected mask.
	 * @param alpha The value to send to the servlet.
	 */
	public void sendUpdateAlpha(double alpha) {
		
		// mark interaction for setting update lock
		this.fcAlpha.setUserInteraction(alpha);
		
		// do server communication
		Mask m = resolveMask();
		// The user value is already recorded even when no mask resolves, and in that case nothing
		// is sent.
		if (m == null)
			return;
		
		// Alpha comes from dis2rel, so it ranges over -1..2.
		EventComm.sendAlphaMaskEvent(m.getId(), alpha);
	}
	
	/**
	 * Sends the colorization value of the selected mask, in the range [0,1].
	 * @param color The colorization to send to the servlet.
	 */
	public void sendUpdateColor(double color) {
		
		// mark interaction for setting update lock
		this.fcColor.setUserInteraction(color);
		
		// do server communication
		Mask m = resolveMask();
		if (m == null)
			return;
		
		EventComm.sendColorMaskEvent(m.getId(), color);
	}
	
	/**
	 * 
	 * @return The selected mask, or null if none matches.
	 */
	private Mask resolveMask() {
		
		if (masks == null)
			return null;
		
		for (int i = 0; i < masks.size(); i++) {
			// A null selection matches no id, so null is returned.
			if (masks.get(i).getId().equals(selMask))
				return masks.get(i);
		}
		
		return null;
	}
	
	
	/* -------------------
	 * HasMouse[Up/Move/Out]Handlers
	 */

	public HandlerRegistration addMouseUpHandler(MouseUpHandler handler) {
	    // The handler is attached to the panel element, so events from the child images bubble up
	    // to it as well.
	    return addDomHandler(handler, MouseUpEvent.getType());
	}

	public HandlerRegistration addMouseMoveHandler(MouseMoveHandler handler) {
	    return addDomHandler(handler, MouseMoveEvent.getType());
	}
	
	public HandlerRegistration addMouseOutHandler(MouseOutHandler handler) {
	    return addDomHandler(handler, MouseOutEvent.getType());
	}
	
	
	/* -------------------
	 * HasTouch[Start/Move/End]Handlers
	 */

	public HandlerRegistration addTouchStartHandler(TouchStartHandler handler) {
		return addDomHandler(handler,TouchStartEvent.getType());
	}

	public HandlerRegistration addTouchMoveHandler(TouchMoveHandler handler) {
		return addDomHandler(handler, TouchMoveEvent.getType());
	}

	public HandlerRegistration addTouchEndHandler(TouchEndHandler handler) {
		return addDomHandler(handler, TouchEndEvent.getType());
	}

}
