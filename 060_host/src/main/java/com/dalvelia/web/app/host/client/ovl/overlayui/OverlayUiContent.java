/*
 * Button size helper: 30% of the parent width, truncated, so 50 gives 15.
 */
package com.dalvelia.web.app.host.client.ovl.overlayui;

public class OverlayUiContent {

	public static int calcButtonSize(int parentWidth) {
		return (int) (parentWidth * 0.3);
	}
	
}
