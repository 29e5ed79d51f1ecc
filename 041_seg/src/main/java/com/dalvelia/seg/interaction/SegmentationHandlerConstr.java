/*
 * Interaction handler factory in which each call returns a new SegmentationHandler. The downstream
 * renderer passed in is not used.
 */
package com.dalvelia.seg.interaction;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;

public class SegmentationHandlerConstr extends InteractionHandlerConstr {

	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		return new SegmentationHandler();
	}
	
}
