/*
 * Shared display colors; the background is parsed from the page body's rgb color, falling back to
 * opaque white.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.dalvelia.web.app.host.client.gui.StyleUtil;

public interface ITherapyConstants
{
	public static final HtmlColor colorBackground = HtmlColor.parse(	StyleUtil.getBodyBackgroundColor(), new HtmlColor(255, 255, 255, 1));

	public static final HtmlColor
	colorLeft = new HtmlColor(0xf8, 0xa5, 0x1b, 1),
	colorRight = new HtmlColor(0x26, 0x6a, 0xb2, 1),
	colorBody=new HtmlColor(227, 76, 133, 0.8);
}
