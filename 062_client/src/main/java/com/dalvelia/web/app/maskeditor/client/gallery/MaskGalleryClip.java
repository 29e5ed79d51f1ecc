/*
 * Builds the clip panel that holds the mask gallery: the gallery panel is placed cpHeight pixels
 * down, and an interaction created through GWT is wired to both the clip and the gallery panel.
 */
package com.dalvelia.web.app.maskeditor.client.gallery;

import com.google.gwt.core.client.GWT;
import com.dalvelia.web.lib.shared.client.gui.gallery.ClipPanel;
import com.dalvelia.web.lib.shared.client.gui.gallery.GalleryInteraction;
import com.dalvelia.web.lib.shared.client.gui.gallery.IGalleryInteraction;
import com.dalvelia.web.lib.shared.client.gui.gallery.IOverlappedWidget;

public class MaskGalleryClip extends ClipPanel {

	public static final int cpTop = 25;
	public static final int cpHeight = 60;
	/**
	 * Worked value: 25 + 60 = 85.
	 */
	public static final int gaTop = cpTop + cpHeight;
	public static final int gaOverlap = 30;
	
	public MaskGalleryClip(IOverlappedWidget overlapped) {
		super(overlapped);
		this.setStylePrimaryName("gallery-clip");
		
		galleryPanel = new MaskGalleryPanel(this, cpHeight);
		// The panel sits at y = cpHeight (60), not at gaTop.
		this.add(galleryPanel, 0, cpHeight);

		IGalleryInteraction galleryInteraction = GWT.create(GalleryInteraction.class);
		galleryInteraction.register(this, galleryPanel);
	}
	
}
