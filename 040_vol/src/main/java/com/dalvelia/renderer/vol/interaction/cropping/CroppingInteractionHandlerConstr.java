/*
 * Builds a cropping drag handler for the plane named by the "plane" parameter in the renderer's
 * cropping box, using the "sign" parameter as its direction factor.
 */
package com.dalvelia.renderer.vol.interaction.cropping;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.vol.RendererStateVolume;
import com.dalvelia.renderer.vol.VolumeRenderer;

public class CroppingInteractionHandlerConstr extends InteractionHandlerConstr {

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {

		// Unchecked cast; a renderer that is not a VolumeRenderer throws ClassCastException here.
		VolumeRenderer<RendererStateVolume> volRen = (VolumeRenderer<RendererStateVolume>)ren;
		
		String plane = params.get("plane");
		// An unknown plane name gives a null plane, and a "sign" that is not an integer throws
		// NumberFormatException.
		int sign = Integer.parseInt(params.get("sign"));
		
		return new CroppingInteractionHandler(volRen.getRendererState(), volRen.getCroppingBox().getPlane(plane), sign);
	}
}
