/*
 * Builds one MovieFrameHandler per downstream renderer, bound to that renderer's id and channel so
 * its events go to that channel's handlers.
 */
package com.dalvelia.renderer.capture.interaction.frame;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;

public class MovieFrameHandlerConstr extends InteractionHandlerConstr {

	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		return new MovieFrameHandler(ren.getRendererId(), ren.getChannel());
	}

}
