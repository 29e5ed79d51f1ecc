/*
 * Builds the rotation handler for a renderer, which must also provide a TrafoStack.
 */
package com.dalvelia.renderer.vol.interaction.rot;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;

/**
 * Constructor class for {@link VolRotHandler}
 */
public class VolRotHandlerConstr extends InteractionHandlerConstr {

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		// The cast throws ClassCastException if the renderer is not an ITrafoStackProvider.
		return new VolRotHandler((ITrafoStackProvider) ren);
	}
}
