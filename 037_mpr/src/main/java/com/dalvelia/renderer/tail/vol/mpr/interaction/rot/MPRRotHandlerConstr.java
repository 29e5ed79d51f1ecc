/*
 * Factory that wraps the given downstream renderer in an MPR rotation handler; the renderer must
 * implement ITrafoStackProvider or the cast throws ClassCastException.
 */
package com.dalvelia.renderer.tail.vol.mpr.interaction.rot;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;

/**
 * Constructor class that builds the MPR rotation interaction handler.
 * 
 *
 */
public class MPRRotHandlerConstr extends InteractionHandlerConstr {
	
	public MPRRotHandlerConstr() { }

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		return new MPRRotHandler((ITrafoStackProvider) ren);
	}
}
