/*
 * Creates a background-colour handler only for volume renderers; any other renderer gets null.
 */
package com.dalvelia.renderer.vol.interaction.backgroundcolor;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.vol.RendererStateVolume;
import com.dalvelia.renderer.vol.VolumeRenderer;

public class BackgroundColorHandlerConstr extends InteractionHandlerConstr {

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {

		if (!(ren instanceof VolumeRenderer)) {
			return null; 
		}
		
		// The type argument is unchecked; the test above only checked the raw VolumeRenderer type.
		return new BackgroundColorHandler((VolumeRenderer<RendererStateVolume>)ren);
	}
}
