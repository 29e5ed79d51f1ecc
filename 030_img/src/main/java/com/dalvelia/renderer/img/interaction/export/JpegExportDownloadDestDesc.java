/*
 * Builds the same 500 by 500 EXIF JPEG WADO URL as the plain JPEG export, with the tile path and
 * language left as template variables.
 */
package com.dalvelia.renderer.img.interaction.export;

import com.dalvelia.renderer.gui.IButtonDescDest;

public class JpegExportDownloadDestDesc implements IButtonDescDest {

	@Override
	public String getDestination(String sessionId, String chan, int dsNr) {
		
		StringBuilder url = new StringBuilder();
		
		url.append("/cmd/wado?requestType=WADO");
		url.append("&contentType=").append("image/jpeg-exif");
		String wi = "500";
		String hi = "500";
		url.append("&rows=").append(wi);
		url.append("&columns=").append(hi);
		url.append("&disp=").append("[var:tilepath]");
		url.append("&lang=").append("[var:lang]");
		url.append("&sId=").append(sessionId);
		url.append("&ch=").append(chan);
		// This flag is the only difference from the plain JPEG export URL.
		url.append("&download=true");
		
		return url.toString();
	}
}
