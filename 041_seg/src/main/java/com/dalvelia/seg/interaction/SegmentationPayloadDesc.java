/*
 * Builds a button payload as the renderer id plus ".back" and ignores the dataset number, so a
 * null id gives "null.back".
 */
package com.dalvelia.seg.interaction;

import com.dalvelia.renderer.gui.IButtonDescPayload;

public class SegmentationPayloadDesc implements IButtonDescPayload {

	@Override
	public String getPayload(int dsNr, String rendererId) {
		return new StringBuilder(String.valueOf(rendererId)).append(".back").toString();
	}

}
