/*
 * Gives a button's command destination as the fixed string "[renId]", whatever session, channel or
 * display set number is passed.
 */
package com.dalvelia.markup.basic.interaction;

import com.dalvelia.renderer.gui.IButtonDescDest;

/**
 * commands support rendering by renderer
 */

public class MeasurementMarkupDestDesc implements IButtonDescDest {

	@Override
	public String getDestination(String sessionId, String chan, int dsNr) {
		return "[renId]";
	}

}
