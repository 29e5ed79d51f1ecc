/*
 * Routes the cine button to the channel's cine handler, and ignores sessionId and dsNr.
 */
package com.dalvelia.renderer.img.interaction.cine;

import com.dalvelia.renderer.gui.IButtonDescDest;

public class CineHandlerDestDesc implements IButtonDescDest {

	@Override
	public String getDestination(String sessionId, String chan, int dsNr) {
		return "ch." + chan + ".cine.handler";
	}
}
