/*
 * Supplies no interaction handler for the demographics visibility button: createInteractionHandler
 * returns null for every renderer.
 */
package com.dalvelia.markup.basic.interaction.demogr;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;

public class DemogrVisibilityHandlerConstr extends InteractionHandlerConstr {
	
	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		return null;
	}

}
