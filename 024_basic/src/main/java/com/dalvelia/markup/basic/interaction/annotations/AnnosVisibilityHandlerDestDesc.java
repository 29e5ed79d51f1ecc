/*
 * Routes every annotation visibility button command to "markup.handler", ignoring session, channel
 * and display set number.
 */
package com.dalvelia.markup.basic.interaction.annotations;

import com.dalvelia.renderer.gui.IButtonDescDest;

/**
 * commands are handled by markup handler
 */

public class AnnosVisibilityHandlerDestDesc implements IButtonDescDest {

	@Override
	public String getDestination(String sessionId, String chan, int dsNr) {
		return "markup.handler";
	}

}
