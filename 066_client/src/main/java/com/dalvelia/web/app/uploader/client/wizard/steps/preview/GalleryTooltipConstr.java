/*
 * Holds a gallery entry's preview, name and description, and builds the GalleryTooltip only when a
 * screen position is supplied.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.preview;

import com.dalvelia.web.app.uploader.client.ITooltipConstr;

public class GalleryTooltipConstr implements ITooltipConstr {

	protected String hpPreview;
	protected String hpName;
	protected String hpDesc;

	public GalleryTooltipConstr(String hpPreview, String hpName, String hpDesc) {
		this.hpPreview = hpPreview;
		this.hpName = hpName;
		this.hpDesc = hpDesc;
	}

	@Override
	public GalleryTooltip createTooltip(int left, int top) {
		return new GalleryTooltip(left, top, hpPreview, hpName, hpDesc);
	}
}
