/*
 * A tooltip that can be shown and hidden, and that reports mouse-over and mouse-out so a handler
 * can keep it open while the pointer is on it.
 */
package com.dalvelia.web.app.uploader.client;

import com.google.gwt.event.dom.client.HasMouseOutHandlers;
import com.google.gwt.event.dom.client.HasMouseOverHandlers;

public interface ITooltip extends HasMouseOverHandlers, HasMouseOutHandlers
{
	String StyleShow = "tooltip-show";
	String StyleHide = "tooltip-hide";
	
	public void show();
	public void hide();
}
