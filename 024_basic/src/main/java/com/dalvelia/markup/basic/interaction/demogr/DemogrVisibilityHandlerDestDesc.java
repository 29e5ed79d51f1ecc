/*
 * Routes every demographics visibility button command to "markup.handler", ignoring session,
 * channel and display set number.
 */
package com.dalvelia.markup.basic.interaction.demogr;

import com.dalvelia.renderer.gui.IButtonDescDest;

/**
 * commands are handled by markup handler
 */

public class DemogrVisibilityHandlerDestDesc implements IButtonDescDest {

	@Override
	public String getDestination(String sessionId, String chan, int dsNr) {
		return "markup.handler";
	}

}
