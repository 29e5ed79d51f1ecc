/*
 * Builds an ImgRotHandler for a renderer, which must also be an ITrafoStackProvider or the cast
 * throws a ClassCastException, and names the front destination of the renderer's display set.
 */
package com.dalvelia.renderer.img.interaction.imgrot;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;

public class ImgRotHandlerConstr extends InteractionHandlerConstr {

	public ImgRotHandlerConstr() {
	}

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		return new ImgRotHandler((ITrafoStackProvider)ren, ren.getChannel(), ren.getDisplaySetNr());
	}

	@Override
	public String getDestination(String sessionId, String chan, int dsId) {
		// For channel "a" and display set 2 this gives "ch.a.represent.ds.2.front", the same
		// destination the centring handler uses.
		return "ch." + chan + ".represent.ds." + dsId + ".front";
	}
}
