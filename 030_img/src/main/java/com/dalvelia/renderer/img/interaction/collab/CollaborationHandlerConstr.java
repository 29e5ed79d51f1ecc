/*
 * Marks the collaboration button's action type as "url" and builds no interaction handler,
 * returning null for every renderer.
 */
package com.dalvelia.renderer.img.interaction.collab;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;

public class CollaborationHandlerConstr extends InteractionHandlerConstr {

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		return null;
	}

	@Override
	public String getActionType() {
		return "url";
	}
}
