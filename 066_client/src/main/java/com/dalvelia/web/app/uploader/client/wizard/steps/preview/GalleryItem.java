/*
 * Thumbnail image that remembers which series and named entry it belongs to, and gets a preview
 * tooltip once it shows a real image instead of the busy placeholder.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.preview;

import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.uploader.client.ToolTipHandler;

public class GalleryItem extends Image {

	protected String serUid;
	protected String hpName;
	protected String hpDesc;

	public GalleryItem(String image, String serUid, String hpName, String hpDesc) {
		super(image);
		this.serUid = serUid;
		this.hpName = hpName;
		this.hpDesc = hpDesc;
		// The busy placeholder gets no tooltip; one is added later when setUrl receives the real
		// preview.
		if( !image.contains("busyDefault.gif") ) {
			ToolTipHandler.galleryToolTip(this, image, hpName, hpDesc);
		}
	}

	@Override
	public void setUrl(String url) {
		super.setUrl(url);
		if( !url.contains("busyDefault.gif") ) {
			ToolTipHandler.galleryToolTip(this, url, hpName, hpDesc);
		}
	}

	/**
	 * The uid and entry name are the key GalleryItemFiller uses to find this item when a preview
	 * arrives.
	 */
	public String getSerUid() {
		return serUid;
	}

	public String getHPName() {
		return hpName;
	}
}
