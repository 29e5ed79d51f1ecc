/*
 * Lets an overlay request its removal and query the display and page sizes.
 */
package com.dalvelia.web.app.host.client.ovl;

public interface IOverlayRemoveCallback
{
	public void removeOverlay(IOverlay ovl);
	
	public int getDisplayWidth();
	
	public int getDisplayHeight();
	
	public int getPageWidth();
	
	public int getPageHeight();
}
