/*
 * Registers the cine tool without a handler object: createInteractionHandler returns null for
 * every renderer.
 */
package com.dalvelia.renderer.img.interaction.cine;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;

public class CineHandlerConstr extends InteractionHandlerConstr {

	public CineHandlerConstr() {
	}

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		return null;
	}
}
