/*
 * Builds the relative WADO URL for a PDF export of the current tile, using the same 500 by 500
 * size, template variables, session and channel parameters as the JPEG exports.
 */
package com.dalvelia.renderer.img.interaction.export;

import com.dalvelia.renderer.gui.IButtonDescDest;

public class PdfExportDestDesc implements IButtonDescDest {

	@Override
	public String getDestination(String sessionId, String chan, int dsNr) {
		
		StringBuilder url = new StringBuilder();
		
		url.append("/cmd/wado?requestType=WADO");
		url.append("&contentType=").append("application/pdf");
		url.append("&rows=").append("500");
		url.append("&columns=").append("500");
		url.append("&disp=").append("[var:tilepath]");
		url.append("&lang=").append("[var:lang]");
		url.append("&sId=").append(sessionId);
		url.append("&ch=").append(chan);
		
		return url.toString();
	}
}
