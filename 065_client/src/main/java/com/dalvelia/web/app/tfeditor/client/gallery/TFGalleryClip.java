/*
 * Clip panel that holds a TFGalleryPanel and connects gallery interaction to it. Its constants lay
 * out a control strip 25 px from the top and 60 px high, so gaTop works out to 85.
 */
package com.dalvelia.web.app.tfeditor.client.gallery;

import com.google.gwt.core.client.GWT;
import com.dalvelia.web.lib.shared.client.gui.gallery.ClipPanel;
import com.dalvelia.web.lib.shared.client.gui.gallery.GalleryInteraction;
import com.dalvelia.web.lib.shared.client.gui.gallery.IGalleryInteraction;
import com.dalvelia.web.lib.shared.client.gui.gallery.IOverlappedWidget;

public class TFGalleryClip extends ClipPanel {

	// ************
	// * Controls *
	// ************
	public static final int cpTop    = 25; // Position from top
	public static final int cpHeight = 60; // Control panel height
	// ************
	
	// *********
	// * Other *
	// *********
	public static final int gaTop     = cpTop+cpHeight; // Gallery position from top
	public static final int gaOverlap = 30;             // Gallery overlap
	// *********
	
	public TFGalleryClip(IOverlappedWidget app) {
		super(app);
		setStylePrimaryName("gallery-clip");
        
        // Add gallery panel
        galleryPanel = new TFGalleryPanel(this, cpHeight);
        // The gallery panel is placed at x 0 and y cpHeight (60 px) and gets the same 60 as its
        // own height argument.
        add(galleryPanel, 0, cpHeight);
        
        // Register interaction for gallery panel
        IGalleryInteraction interaction = (IGalleryInteraction) 
        		GWT.create(GalleryInteraction.class);
        // GWT.create lets the module's deferred-binding rules choose the IGalleryInteraction
        // implementation, which is then bound to this clip and its gallery panel.
        interaction.register(this, galleryPanel);
	}
	
}
