/*
 * Callbacks a query consumer provides: screen checks, update and error notices, and a token
 * handler.
 */
package com.dalvelia.web.app.dcm.client.portal;

public interface ITreeFillerQueryHandler {
	
	boolean isOnScreen(int xScr, int yScr);
	
	void setUpdated();
	void setError(String disp, String msg);
	
	ITreeFillerTokenHandler getTokenHandler();
	
}
