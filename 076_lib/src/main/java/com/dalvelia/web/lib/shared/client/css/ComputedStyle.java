package com.dalvelia.web.lib.shared.client.css;

import com.google.gwt.dom.client.Element;

/**
 * The style values the browser computed for an element (from the style sheets, not only its own
 * style attribute).
 */
public class ComputedStyle {

	/**
	 * E.g. "rgb(255, 0, 0)".
	 */
	public static native String getBackgroundColor(Element el) /*-{
		return $wnd.getComputedStyle(el, null).getPropertyValue("background-color");
	}-*/;
}
