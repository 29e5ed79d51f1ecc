package com.dalvelia.renderer.tail.video.interaction.video;

import com.dalvelia.renderer.gui.IButtonDescPayload;

/**
 * Description builder for interaction buttons, related to changing the
 * video playback state to be toggled. For instance a play/pause button.
 */
public class VideoPlayHandlerTogglePayloadDesc implements IButtonDescPayload {

	@Override
	public String getPayload(int dsNr, String rendererId) {
		// Same shape as the stop payload; only the first token differs.
		return "TOGGLE [var:video]";
	}

}
