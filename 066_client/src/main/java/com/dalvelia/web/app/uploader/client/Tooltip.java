/*
 * A base popup for tooltips that closes on a click outside it, because it is built with autoHide
 * set to true. It forwards DOM mouse over and out events to the handlers that ITooltip requires.
 * triggerShow positions the popup and applies the hide style first, then switches to the show
 * style 50 ms later, so a style change between the two can take effect.
 */
package com.dalvelia.web.app.uploader.client;

import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.PopupPanel;

public class Tooltip extends PopupPanel implements ITooltip
{
	/**
	 * The defaults equal ITooltip's constants, and subclasses may replace them before calling
	 * triggerShow.
	 */
	protected String styleShow = "tooltip-show";
	protected String styleHide = "tooltip-hide";
	
	public Tooltip()
	{
		super(true);
	}
	
	protected void triggerShow(int left, int top)
	{
		setPopupPosition(left, top);
		setStylePrimaryName(styleHide);
		Timer timer = new Timer()
		{
			@Override
			public void run()
			{
				setStylePrimaryName(styleShow);
			}
		};
		timer.schedule(50);
	}
	
	public HandlerRegistration addMouseOverHandler(MouseOverHandler handler)
	{
		return addDomHandler(handler, MouseOverEvent.getType());
	}
	
	public HandlerRegistration addMouseOutHandler(MouseOutHandler handler)
	{
		return addDomHandler(handler, MouseOutEvent.getType());
	}
}
