/*
 * Sends only the display set number as text, such as "3", and ignores rendererId.
 */
package com.dalvelia.renderer.img.interaction.cine;

import com.dalvelia.renderer.gui.IButtonDescPayload;

public class CineHandlerPayloadDesc implements IButtonDescPayload {

	@Override
	public String getPayload(int dsNr, String rendererId) {
		return "" + dsNr;
	}
}
