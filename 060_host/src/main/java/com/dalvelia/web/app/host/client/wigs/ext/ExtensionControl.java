/*
 * Shows a single pin button for an ExtensionFrame. Clicking it flips a local pinned flag, swaps
 * the button image and passes the new state to the frame through pin. Moving the mouse onto or off
 * the button calls the frame's directShow and directHide, which act only while the frame is
 * pinned.
 */
package com.dalvelia.web.app.host.client.wigs.ext;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;

public class ExtensionControl extends FlowPanel
{
	protected static final String IconDisabled = "icon-pin-disabled.png";
	protected static final String IconActive = "icon-pin-active.png";
	protected Image pinButton;
	protected ExtensionFrame pinable;
	/**
	 * Starts false, matching the disabled icon loaded in the constructor and the frame's own
	 * initial flag.
	 */
	protected boolean pinned = false;



	public ExtensionControl(ExtensionFrame pinable)
	{
		this.pinable = pinable;
		pinButton = new Image(IconDisabled);
		pinButton.setStylePrimaryName("ex-ctrl-btn");
		pinButton.addStyleName("bkgnd");
		pinButton.addClickHandler(new PinHandler());
		pinButton.addMouseOverHandler(new PinOverHandler());
		pinButton.addMouseOutHandler(new PinOutHandler());
		add(pinButton);
	}

	protected class PinHandler implements ClickHandler
	{
		@Override
		public void onClick(ClickEvent event)
		{
			// Each click toggles: the first pins and shows the active icon, the second unpins and
			// restores the disabled one.
			pinned = !pinned;
			pinButton.setUrl(pinned ? IconActive : IconDisabled);
			pinable.pin(pinned);
		}
	}

	protected class PinOverHandler implements MouseOverHandler
	{
		@Override
		public void onMouseOver(MouseOverEvent event)
		{
			pinable.directShow();
		}
	}

	protected class PinOutHandler implements MouseOutHandler
	{
		@Override
		public void onMouseOut(MouseOutEvent event)
		{
			pinable.directHide();
		}
	}

}
