/*
 * Gives the capture button a fixed payload placeholder string, whatever dsNr or rendererId is
 * passed.
 */
package com.dalvelia.renderer.capture.interaction.frame;

import com.dalvelia.renderer.gui.IButtonDescPayload;

public class MovieFramePayloadDesc implements IButtonDescPayload{

	public String getPayload(int dsNr, String rendererId) {
		return "[var:tilepath]";
	}
	
}
