/*
 * Receives a token with its image and answers whether given screen coordinates are on screen.
 */
package com.dalvelia.web.app.dcm.client.portal;

import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.lib.portal.client.model.TokenInfo;

public interface ITreeFillerTokenHandler {
	
	boolean isOnScreen(int xScr, int yScr);
	void addToken(TokenInfo info, Image img);
	
}
