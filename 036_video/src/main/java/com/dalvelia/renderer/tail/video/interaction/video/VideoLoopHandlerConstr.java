/*
 * Creates the handler that toggles looping, bound to the renderer it receives.
 */
package com.dalvelia.renderer.tail.video.interaction.video;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.tail.video.VideoRenderer;

public class VideoLoopHandlerConstr extends InteractionHandlerConstr {

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		// Throws ClassCastException when the downstream given is not a VideoRenderer.
		return new VideoLoopHandler((VideoRenderer)ren);
	}

}
