/*
 * Builds the relative WADO URL for a 500 by 500 EXIF JPEG export of the current tile, leaving tile
 * path and language as "[var:...]" template variables.
 */
package com.dalvelia.renderer.img.interaction.export;

import com.dalvelia.renderer.gui.IButtonDescDest;

public class JpegExportDestDesc implements IButtonDescDest {

	@Override
	public String getDestination(String sessionId, String chan, int dsNr) {
		
		StringBuilder url = new StringBuilder();
		
		url.append("/cmd/wado?requestType=WADO");
		url.append("&contentType=").append("image/jpeg-exif");
		// Both sizes are fixed at 500 and are not taken from the display.
		String wi = "500";
		String hi = "500";
		url.append("&rows=").append(wi);
		url.append("&columns=").append(hi);
		url.append("&disp=").append("[var:tilepath]");
		url.append("&lang=").append("[var:lang]");
		url.append("&sId=").append(sessionId);
		url.append("&ch=").append(chan);
		
		return url.toString();
	}
}
