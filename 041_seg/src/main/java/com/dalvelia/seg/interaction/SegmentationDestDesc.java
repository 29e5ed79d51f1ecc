/*
 * Builds a button destination as "ch.<chan>.seg.handler" and ignores the session id and dataset
 * number, so channel "3" gives "ch.3.seg.handler".
 */
package com.dalvelia.seg.interaction;

import com.dalvelia.renderer.gui.IButtonDescDest;

public class SegmentationDestDesc implements IButtonDescDest {

	@Override
	public String getDestination(String sessionId, String chan, int dsNr) {
		return new StringBuilder("ch.").append(chan).append(".").append("seg.handler").toString();
	}

}
