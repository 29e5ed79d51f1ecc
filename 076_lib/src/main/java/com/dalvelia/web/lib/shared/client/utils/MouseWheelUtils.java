package com.dalvelia.web.lib.shared.client.utils;

import com.google.gwt.event.dom.client.MouseWheelEvent;

/**
 * Mouse wheel input as ticks, the same in every browser.
 */
public class MouseWheelUtils {

	/**
	 * One tick per wheel event: positive when the wheel turned down (towards the user), negative
	 * when up, 0 for a horizontal turn.
	 */
	public static int getTicks(MouseWheelEvent event) {
		int delta = event.getDeltaY();
		return delta > 0 ? 1 : delta < 0 ? -1 : 0;
	}
}
