/*
 * Creates a set-live handler bound to the renderer's instance dataset and channel. ren must be an
 * ImageRenderer, since the cast throws otherwise.
 */
package com.dalvelia.renderer.tail.img.image.internal.interaction.setlive;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.tail.img.image.ImageRenderer;

public class SetLiveHandlerConstr extends InteractionHandlerConstr {

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		return new SetLiveHandler( ((ImageRenderer)ren).getInstance().getDicomObject(), ren.getChannel() );
	}

}
