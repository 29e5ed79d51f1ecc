/*
 * Hands out the display width and height reported by the overlay callback, read anew on each call.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.button;

import com.dalvelia.web.app.host.client.ovl.IOverlayRemoveCallback;

public class DisplayDimensionSource {

	protected IOverlayRemoveCallback callback;
	
	public DisplayDimensionSource(IOverlayRemoveCallback callback) {
		this.callback = callback;
	}
	
	public int getWidth() {
		return callback.getDisplayWidth();
	}
	
	public int getHeight() {
		return callback.getDisplayHeight();
	}
}
