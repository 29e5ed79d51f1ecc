/*
 * Factory for the parallel thickness handler; unlike the other constructors it passes the
 * downstream unchanged, and the handler itself casts it to ITrafoStackProvider.
 */
package com.dalvelia.renderer.tail.vol.mpr.interaction.thickness;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;

/**
 * Constructor class that builds the MPR thickness interaction handler.
 * 
 *
 */
public class MPRThicknessParallelHandlerConstr extends InteractionHandlerConstr {

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		return new MPRThicknessParallelHandler(ren);
	}	
}
