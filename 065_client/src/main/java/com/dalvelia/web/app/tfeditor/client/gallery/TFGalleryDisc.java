/*
 * Lays preset thumbnails out on a ring that turns by drag, wheel or touch through
 * TFGalleryDiscInteraction, and when the control panel is not mobile adds a side button that opens
 * or closes a TF control panel. Preset notifications rebuild the thumbnails and store the data set
 * so a newly opened control panel can be seeded with it. updateRotPos places every thumbnail from
 * one rotation position, shrinking the angular gap around the front element and enlarging it.
 * Thumbnails and side buttons live on the parent panel, not on the disc, and appear only after
 * attachElements; when a rotation finishes, the element under the current index is sent as the
 * selection.
 */
package com.dalvelia.web.app.tfeditor.client.gallery;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.tfeditor.client.DisplaySetPresets;
import com.dalvelia.web.app.tfeditor.client.EventComm;
import com.dalvelia.web.app.tfeditor.client.IPresetHandler;
import com.dalvelia.web.app.tfeditor.client.Preset;
import com.dalvelia.web.app.tfeditor.client.TFEditor;
import com.dalvelia.web.app.tfeditor.client.composite.ITFControlPanel;
import com.dalvelia.web.app.tfeditor.client.composite.TFControlPanel;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFAlphaHandle;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFColorHandle;
import com.dalvelia.web.lib.shared.client.action.IRotatableWidget;
import com.dalvelia.web.lib.shared.client.action.RotateDiscAction;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class TFGalleryDisc extends AbsolutePanel 
	implements IPresetHandler, IRotatableWidget {

    protected int width, height;
    protected int imgWidth  = 48;  // Image width
    protected int imgHeight = 48;  // Image height
    protected List<TFGalleryElement> elements = new ArrayList<TFGalleryElement>();
    protected AbsolutePanel parent; // Parent to attach elements to
    protected boolean attached = false; // Can be attached or detached

    /**
     * Static, so every disc instance shares one rotation position; it is a fractional element
     * index written by updateRotPos and read by getRotPos and selectElement.
     */
    protected static double currentIndex;
    
    protected TFGalleryDiscInteraction interaction = new TFGalleryDiscInteraction();
    
    protected int innerRadius; // Inner radius of disc
    protected int outerRadius; // Outer radius of disc
    /**
     * small is the ring width in pixels and the size of every thumbnail away from the front;
     * larger is the extra size added at the front position.
     */
    protected int small, larger;
    
    protected Image tfEditorButtonImageNormal, tfEditorButtonImageHover;
    protected PushButton tfEditorButton;
    protected ITFControlPanel tfEditorPanel;
    protected TFEditorDiscInteraction tfInteraction = new TFEditorDiscInteraction();
    
    /**
     * Widgets placed just outside the ring; holds only the editor button, and stays empty on
     * mobile.
     */
    protected List<Widget> sideButtons = new ArrayList<Widget>();
    
    // Store this information for reactivating when coming back
    protected String my_preset;
    protected DisplaySetPresets my_dsPre;
    protected int my_dsNr;
    
	public TFGalleryDisc(int width, int height, AbsolutePanel parent) { 
		this.parent = parent;
		// Runs before any button exists and while detached, so here it only sets sizes and radii.
		resize(width, height);
		
        ClickHandler tfEditorButtonClick = new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				toggleTFEditor();
			}
		};

		// A control panel made only to ask whether the platform is mobile; on mobile no editor
		// button is created.
		ITFControlPanel test = GWT.create(TFControlPanel.class);
		if (!test.isMobile()) {
	        tfEditorButtonImageNormal = new Image("btnTFEditor_normal.png"); 
	        tfEditorButtonImageHover = new Image("btnTFEditor_high.png");
	        tfEditorButton = new PushButton(tfEditorButtonImageNormal, tfEditorButtonClick);
	        tfEditorButton.getUpHoveringFace().setImage(tfEditorButtonImageHover);
	        tfEditorButton.setTitle(TFEditor.Msg.advanced());
	        sideButtons.add(tfEditorButton);
		}
        
        // Register as preset handler
        EventComm.registerPresetHandler(this);
	}

	public void resize(int width, int height) {
		this.width = width;
        this.height = height;
        // Radii scale with width against 300 px: width 300 gives 90 and 130 and a ring 40 wide;
        // width 600 gives 180, 260 and 80.
        innerRadius = (int)(90*(width/300.0));
        outerRadius = (int)(130*(width/300.0));
        small = outerRadius - innerRadius; // Small size
        larger = 20;        // Larger size
		
        setSize(width+"px", height+"px");
        if (width > 0 && attached){
        	this.updateRotPos(currentIndex);
        }
        
        // Side button edge is about 0.79 of the ring width: a ring of 40 gives 40 * 1.75 * 0.45 =
        // 31.5, truncated to 31.
        int s = (int)(small * 1.75 * 0.45);
        if (tfEditorButton != null){
			tfEditorButtonImageNormal.setPixelSize(s, s);
			tfEditorButtonImageHover.setPixelSize(s, s);
			tfEditorButton.setSize(s+"px", s+"px");
			tfEditorButton.setPixelSize(s, s);
        }
        
        if (attached){
        	// Buttons sit on a circle at outerRadius + s/2 + 2 from the centre, starting at 0.8 pi
        	// (lower left, as screen y grows downward) and spaced pi/14 apart; at 300 x 300 the
        	// first lands at 31, 236 and is placed at 16, 221.
        	double angle = Math.PI/14.0d;
        	for (int i = 0; i < sideButtons.size(); i++) {
        		Widget w = sideButtons.get(i);
        		int x = (int)((outerRadius+(s/2)+2)*Math.cos(Math.PI/1.25d+(i*angle))+width/2);
        		int y = (int)((outerRadius+(s/2)+2)*Math.sin(Math.PI/1.25d+(i*angle))+height/2);
        		parent.setWidgetPosition(w, x-s/2, y-s/2);
        	}
        }
	}
	
	public void attachElements() {
		synchronized (this) {
			attached = true;
			for (int i = 0; i < elements.size(); i++) {
				TFGalleryElement img = elements.get(i);
				img.setSize(imgWidth+"px", imgHeight+"px");
				// Added at 0, 0 and moved by updateRotPos below, which also replaces the size set
				// here.
				parent.add(img, 0, 0);
				img.register(interaction, this);
			}
			updateRotPos(currentIndex);
			interaction.register(this);
			
			int s = (int)(small * 1.75 * 0.45);
        	double angle = Math.PI/14.0d;
        	for (int i = 0; i < sideButtons.size(); i++) {
        		Widget w = sideButtons.get(i);
        		int x = (int)((outerRadius+(s/2)+2)*Math.cos(Math.PI/1.25d+(i*angle))+width/2);
        		int y = (int)((outerRadius+(s/2)+2)*Math.sin(Math.PI/1.25d+(i*angle))+height/2);
        		// Buttons are added here and only moved in resize, so resize repositions just what
        		// this method added.
        		parent.add(w, x-s/2, y-s/2);
        	}
		}
	}
	
	/**
	 * Leaves attached set, so notifyPresetAvailable can reattach straight after rebuilding the
	 * list.
	 */
	protected void removeElements() {
		for (int i = 0; i < elements.size(); i++) {
			TFGalleryElement el = elements.get(i);
			el.unregister();
			parent.remove(el);
		}
		interaction.unregister();
		for (int i = 0; i < sideButtons.size(); i++) {
			parent.remove(sideButtons.get(i));
		}
	}

	public boolean selectElement() {
		// Truncates the fractional index, so a position of 2.7 selects element 2; with no elements
		// this throws IndexOutOfBoundsException.
		TFGalleryElement el = elements.get((int)currentIndex);
		EventComm.sendSelectTFEvent(my_dsNr, el.getId());
		return true;
	}
	
    public int getPanelWidth() {
    	return width;
    }

    public int getPanelHeight() {
    	return height;
    }

	/**
	 * First call creates a control panel 60 px above the disc's bottom edge, seeds it with the
	 * stored presets and relays its mouse events; the next call removes it and unregisters it as a
	 * preset handler. Any error is logged, not rethrown.
	 */
	public void toggleTFEditor() {
		try {
			if (tfEditorPanel == null) {
				tfEditorPanel = GWT.create(TFControlPanel.class);
				parent.add((Widget)tfEditorPanel, 0, height-TFGalleryClip.cpHeight);
				tfEditorPanel.notifyPresetAvailable(my_dsPre);
				tfEditorPanel.notifyPresetSelected(my_preset);
				tfInteraction.register(tfEditorPanel);
			} else {
				tfInteraction.unregister();
				parent.remove((Widget)tfEditorPanel);
				EventComm.unregisterPresetHandler(tfEditorPanel);
				tfEditorPanel = null;
			}
		} catch (Throwable t) {
			ConsoleLog.log(Level.SEVERE, t.getMessage());
		}
	}

	@Override
	public void notifyPresetAvailable(DisplaySetPresets dsPre) {
		// Stored so a later opened editor panel can be seeded and so selectElement can name the
		// data set.
		my_dsNr = dsPre.getDsNr();
		my_preset = dsPre.getSelected();
		my_dsPre = dsPre;
		
		synchronized (this) {
			if (attached) removeElements();
			elements.clear();
			List<Preset> presets = dsPre.getPresetsImg();
			List<Image> images = dsPre.getImages();
			// Presets and images are paired by index, so the image list needs at least as many
			// entries as the preset list.
			for (int i = 0; i < presets.size(); i++) {
				// Adds the element
				elements.add(new TFGalleryElement(presets.get(i), images.get(i), new Image("btnGlass_normal.png")));
			}
			if (attached) attachElements();
		}
	}

	@Override
	public void notifyPresetPreview(String preset, Image image) {
		// Only the first element with a matching id gets the image; an unknown preset changes
		// nothing.
		for (int i = 0; i < elements.size(); i++) {
			TFGalleryElement el = elements.get(i);
			if (preset.equals(el.getId())){
				el.setImage(image);
				return;
			}
		}
	}

	@Override
	public void notifyPresetSelected(String preset) {
		my_preset = preset;
		// getAction is null until attachElements has registered the interaction; the target
		// position is read so a rotation already heading to the matching index is not restarted.
		int currSel = ((RotateDiscAction)interaction.getAction()).getRotationBehaviour().getDesiredPos();
		for (int i = 0; i < elements.size(); i++) {
			TFGalleryElement el = elements.get(i);
			if (el.getId().equals(preset) && currSel != i){
				((RotateDiscAction)interaction.getAction()).getRotationBehaviour().rotatePos(i);
			}
		}
	}

	/**
	 * Handle changes do not affect the gallery, so nothing happens here.
	 */
	@Override
	public void notifyHandlesUpdated(List<TFAlphaHandle> alphaHandles,
			List<TFColorHandle> colorHandles, int quality) {
	}
	
	// ***************************
	// * Implement Rotate Widget *
	// ***************************

	@Override
	public int getRotCenterX() {
		return (getPanelWidth()/2);
	}

	@Override
	public int getRotCenterY() {
		return (getPanelHeight()/2);
	}

	@Override
	public double getRotPos() {
		return currentIndex;
	}

	/**
	 * One rotation step per element, so a full turn passes every preset once.
	 */
	@Override
	public int getRotIntervall() {
		return elements.size();
	}

	@Override
	public void rotFinished() {
		selectElement();
	}

	@Override
	public void updateRotPos(double positionSection) {
		// Angles in radians: thumbnails within offset of the front are spread over shift on each
		// side, giving the front element more room.
		double offset = 0.3;
		double shift = 0.60;
		// Stored before the empty check, so the position is kept until elements arrive.
		currentIndex = positionSection;
		if (elements.size() == 0) return; // No elements
		
		// Position of images
		int centerRadius = (outerRadius+innerRadius)/2;
		double angleStep = Math.PI*2/elements.size();
		double index, angle, inset, xt, yt;
		int size;
		
		// Compute other positions
		for (int i = 0; i < elements.size(); i++) {
			// Distance of element i behind the current position, wrapped to 0..n: with 8 elements
			// at position 1.5, element 3 gets (1.5 - 3 + 8) % 8 = 6.5 and element 1 gets 0.5.
			index = (positionSection-i+elements.size())%elements.size();
			TFGalleryElement img = elements.get(i);
			angle = angleStep * index;
			
			angle = angleShift(angle, offset, shift);
			size = getSize(angle, offset, shift);
			img.setSize(size, size);
			// Larger thumbnails move inward by half their growth, which keeps every outer edge at
			// centerRadius + small/2.
			inset = (size-small)*0.5;
			// Adding pi/2 puts angle 0, the current element, straight below the centre because
			// screen y grows downward.
			xt = (centerRadius-inset)*Math.cos(angle+Math.PI/2)+width/2;
			yt = (centerRadius-inset)*Math.sin(angle+Math.PI/2)+height/2;
			parent.setWidgetPosition(img, (int)xt-(size/2), (int)yt-(size/2));
		}
	}
	
	/**
	 * Piecewise-linear remap that keeps 0, pi and 2 pi fixed: with 0.3 and 0.6, angle 0.15 becomes
	 * 0.3, 0.3 becomes 0.6, and 2 pi - 0.3 becomes 2 pi - 0.6, while the rest of each half is
	 * compressed to fit.
	 */
	protected double angleShift(double angle, double smallAngle, double largePhase) {
		if (angle < Math.PI)
			if (angle > smallAngle)
				return (((angle-smallAngle)/(Math.PI-smallAngle))*(Math.PI-largePhase))+largePhase;
			else
				return (angle/smallAngle)*largePhase;
		else
			if (angle < Math.PI*2-smallAngle)
				return (((angle-Math.PI)/(Math.PI-smallAngle))*(Math.PI-largePhase))+Math.PI;
			else 
				return ((angle-(Math.PI*2-smallAngle))/smallAngle)*largePhase + (Math.PI*2-largePhase);
	}
	
	/**
	 * Receives the already shifted angle: only angles within smallAngle of 0 grow, linearly up to
	 * small + larger at 0; with small 40 and larger 20, angle 0 gives 60 and 0.15 of 0.3 gives 50.
	 */
	protected int getSize(double angle, double smallAngle, double largePhase) {
		if (angle > smallAngle && angle < Math.PI*2-smallAngle)
			return small;
		else
			if (angle < smallAngle)
				return (int)(larger * ((smallAngle-angle)/smallAngle)) + small;
			else
				return (int)(larger * ((angle-(Math.PI*2-smallAngle))/smallAngle)) + small;
	}

	@Override
    public void onBrowserEvent(Event event) {
		// Super runs first so handlers added with addDomHandler still fire before the default is
		// cancelled.
		super.onBrowserEvent(event);
		int type = event.getTypeInt();
        // Context menu, scroll and wheel events, including the legacy DOMMouseScroll, are kept
        // from reaching the page, so turning the disc with the wheel does not also scroll it.
        if (type == Event.ONCONTEXTMENU || type == Event.ONSCROLL || type == Event.ONMOUSEWHEEL
        		|| "DOMMouseScroll".equals(event.getType())) {
            event.stopPropagation();
            event.preventDefault();
        }
    }
	
}
