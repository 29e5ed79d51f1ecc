/*
 * Builds the centring handler for a renderer, which must also be an ITrafoStackProvider or the
 * cast throws a ClassCastException, and names the front destination of the renderer's display set.
 */
package com.dalvelia.renderer.img.interaction.center;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;

public class ImgCenterHandlerConstr extends InteractionHandlerConstr {

	public ImgCenterHandlerConstr() {
	}

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		return new ImgCenterHandler((ITrafoStackProvider)ren, ren.getChannel(), ren.getDisplaySetNr());
	}

	@Override
	public String getDestination(String sessionId, String chan, int dsId) {
		// For channel "a" and display set 2 this gives "ch.a.represent.ds.2.front".
		return "ch." + chan + ".represent.ds." + dsId + ".front";
	}
}
