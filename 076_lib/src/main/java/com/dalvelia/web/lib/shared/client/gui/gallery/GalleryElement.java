package com.dalvelia.web.lib.shared.client.gui.gallery;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;

/**
 * One image of a gallery.
 */
public class GalleryElement extends AbsolutePanel {

	/** The style of the image */
	protected String style;
	protected Image img;
	/** The size in pixels, -1 before it was set */
	protected int width = -1;
	protected int height = -1;

	public GalleryElement(String style) {
		this.style = style;
	}

	/**
	 * The first image is shown; later ones only replace its URL.
	 */
	public void setImage(Image img) {
		if (this.img == null) {
			this.img = img;
			img.setStylePrimaryName(style);
			add(img, 0, 0);
		} else
			this.img.setUrl(img.getUrl());
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		setPixelSize(width, height);
		if (img != null)
			img.setPixelSize(width, height);
	}
}
