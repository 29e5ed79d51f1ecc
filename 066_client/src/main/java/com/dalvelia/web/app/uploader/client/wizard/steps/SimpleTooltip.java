package com.dalvelia.web.app.uploader.client.wizard.steps;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.uploader.client.Tooltip;

/**
 * Tooltip showing simple HTML content
 *
 */
public class SimpleTooltip extends Tooltip {
	/**
	 * Minimal distance of the tooltip's left position to the right border 
	 * of the browser window, so that the content is not squeezed
	 */
	protected final int borderLeft = 150;
	/**
	 * Constructor instantiates Tooltip object with given parameters for look and behavior
	 * @param left Anchor position of tooltip, here the left position of some HTML element on the browser page
	 * @param top Anchor position of tooltip, here the top position of some HTML element on the browser page
	 * @param offX Offset to left position of some HTML element on the browser page
	 * @param offY Offset to top position of some HTML element on the browser page
	 * @param styleShow Text with CSS-style specification for tooltip's content to be set at the descendants style attribute
	 * @param styleHide Text with CSS-style specification for tooltip's content to be set at the descendants style attribute
	 * @param text HTML content of the tooltip
	 */
	public SimpleTooltip(int left, int top, int offX, int offY, String styleShow, String styleHide, String text) {
		// Null styles keep the Tooltip defaults.
		if (styleShow != null) this.styleShow = styleShow;
		if (styleHide != null) this.styleHide = styleHide;
		left += offX;
		top += offY;
		// When the shifted anchor lies closer than 150 pixels to the right window edge, it is
		// pulled left so the content keeps that width, e.g. width 1000 and left 900 gives left
		// 850.
		if(Window.getClientWidth() - left < borderLeft) {
			left = Window.getClientWidth() - borderLeft;
		}
		// The text is used as raw HTML without escaping.
		HTML contents = new HTML(text);
		add(contents);
		// Positioning happens last, after the content is added and the left position clamped.
		triggerShow(left, top);
	}
}
