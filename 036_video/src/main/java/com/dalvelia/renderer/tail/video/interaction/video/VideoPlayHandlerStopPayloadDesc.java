package com.dalvelia.renderer.tail.video.interaction.video;

import com.dalvelia.renderer.gui.IButtonDescPayload;

/**
 * Description builder for interaction buttons, related to changing the
 * video playback state to be stopped. For instance a "stop" buttons.
 */
public class VideoPlayHandlerStopPayloadDesc implements IButtonDescPayload {

	@Override
	public String getPayload(int dsNr, String rendererId) {
		// The text after the command stands in for the playing and moment tokens that
		// VideoPlayHandler reads.
		return "STOP [var:video]";
	}

}
