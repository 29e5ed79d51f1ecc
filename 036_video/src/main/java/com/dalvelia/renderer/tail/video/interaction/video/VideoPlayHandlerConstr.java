/*
 * Creates the playback handler for a downstream renderer, which must be a VideoRenderer.
 */
package com.dalvelia.renderer.tail.video.interaction.video;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.tail.video.VideoRenderer;

public class VideoPlayHandlerConstr extends InteractionHandlerConstr {

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		// A downstream of any other type makes this cast throw ClassCastException.
		return new VideoPlayHandler((VideoRenderer)ren);
	}

}
