/*
 * Builds the relative URL of the collaboration barcode request with JPEG content, session and
 * channel. The host is left as the "[var:loc]" template variable, and dsNr is unused.
 */
package com.dalvelia.renderer.img.interaction.collab;

import com.dalvelia.renderer.gui.IButtonDescDest;

public class CollaborationDestDesc implements IButtonDescDest {

	@Override
	public String getDestination(String sessionId, String chan, int dsNr) {
		StringBuilder url = new StringBuilder();

		url.append("/cmd/barcode?requestType=collaboration");
		url.append("&contentType=").append("image/jpeg");
		url.append("&sId=").append(sessionId);
		url.append("&ch=").append(chan);
		url.append("&host=").append("[var:loc]");

		return url.toString();
	}
}
