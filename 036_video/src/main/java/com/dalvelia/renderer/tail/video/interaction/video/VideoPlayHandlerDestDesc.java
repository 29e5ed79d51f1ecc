package com.dalvelia.renderer.tail.video.interaction.video;

import com.dalvelia.renderer.gui.IButtonDescDest;

/**
 * Description builder for the destination of interaction buttons, related to
 * changing of the video playback state.
 */
public class VideoPlayHandlerDestDesc implements IButtonDescDest {

	@Override
	public String getDestination(String sessionId, String chan, int dsId) {
		// All arguments are ignored; the same token is returned for every session, channel and
		// data set.
		return "[renId]"; // placeholder for the renderer id
	}

}
