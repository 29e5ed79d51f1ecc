/*
 * Supplies no interaction handler for the annotation visibility button: createInteractionHandler
 * returns null for every renderer.
 */
package com.dalvelia.markup.basic.interaction.annotations;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;

public class AnnosVisibilityHandlerConstr extends InteractionHandlerConstr {

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		return null;
	}

}
