/*
 * Builds a MovieCreationHandler for a downstream renderer, passing the renderer itself as the
 * frame provider used for movie capture.
 */
package com.dalvelia.renderer.capture.interaction.movie;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;

public class MovieCreationConstr extends InteractionHandlerConstr {

	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		return new MovieCreationHandler(ren);
	}

}
