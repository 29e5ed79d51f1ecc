/*
 * Gives the capture button a fixed destination placeholder and ignores all three arguments.
 */
package com.dalvelia.renderer.capture.interaction.frame;

import com.dalvelia.renderer.gui.IButtonDescDest;

public class MovieFrameDestDesc implements IButtonDescDest{
	
	public String getDestination(String sessionId, String chan, int dsNr) {
		return "[renId]";
	}
	
}
