/*
 * Builds a slab handler that drags the cropping planes with sign 1: a drag of yDrag 100 moves both
 * opposing planes by +0.2 in relative position.
 */
package com.dalvelia.renderer.vol.interaction.slabing;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.vol.RendererStateVolume;
import com.dalvelia.renderer.vol.VolumeRenderer;

/**
 * Constructor class for {@link SlabingInteractionHandler}, moving the slab in positive direction
 * 
 */
public class SlabingInteractionHandlerConstr extends InteractionHandlerConstr {

	/**
	 * The renderer must be a VolumeRenderer whose state is a RendererStateVolume and must also be
	 * an ITrafoStackProvider, or a cast throws ClassCastException.
	 */
	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		// Positive slabing direction
		return new SlabingInteractionHandler(
				(RendererStateVolume) ((VolumeRenderer) ren)
						.getRendererState(),
				((ITrafoStackProvider) ren).getTrafoStack(), 1);
	}

}
