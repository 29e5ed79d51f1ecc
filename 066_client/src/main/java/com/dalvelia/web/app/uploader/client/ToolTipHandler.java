/*
 * Adds delayed tooltips to any target that accepts all mouse handlers. When the pointer rests over
 * the target for 500 ms, the handler builds a tooltip through its ITooltipConstr at the last
 * pointer position. Leaving the target starts a 500 ms hide timer. The tooltip itself gets a
 * TooltipOver listener, so moving onto the popup cancels the pending hide and leaving it starts a
 * new one. The fields tooltip, showTimer and hideTimer hold the shared state: a non-null timer
 * means that step is pending, and a non-null tooltip means one is on screen. The static helpers
 * build a constructor, wire a handler to the target with handle and return the constructor to the
 * caller.
 */
package com.dalvelia.web.app.uploader.client;

import com.google.gwt.event.dom.client.HandlesAllMouseEvents;
import com.google.gwt.event.dom.client.HasAllMouseHandlers;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.display.SeriesItem;
import com.dalvelia.web.app.uploader.client.display.SeriesTooltipConstr;
import com.dalvelia.web.app.uploader.client.wizard.steps.SimpleTooltipConstr;
import com.dalvelia.web.app.uploader.client.wizard.steps.preview.GalleryTooltipConstr;

public class ToolTipHandler extends HandlesAllMouseEvents
{
	protected ITooltipConstr constr;
	protected ITooltip tooltip;
	protected Timer showTimer;
	protected Timer hideTimer;
	/**
	 * Last pointer position in client coordinates, set on over and move events and read when the
	 * tooltip is created.
	 */
	protected int currentX;
	protected int currentY;
	
	/**
	 * With initialVisible true, the two-argument constructor schedules the tooltip to appear 500
	 * ms later at the target's position without waiting for any mouse event.
	 */
	public static SimpleTooltipConstr simpleToolTip(final HasAllMouseHandlers target, final String text, final int offsetX, final int offsetY, final String styleShow, final String styleHide, final boolean initialVisible)
	{
		SimpleTooltipConstr constr = new SimpleTooltipConstr(text, offsetX, offsetY, styleShow, styleHide);
		ToolTipHandler handler = initialVisible ? new ToolTipHandler(constr, target) : new ToolTipHandler(constr);
		handler.handle(target);
		
		return constr;
	}

	public static SimpleTooltipConstr simpleToolTip(final HasAllMouseHandlers target, final String text, final int offsetX, final int offsetY, final boolean initialVisible)
	{
		return simpleToolTip(target, text, offsetX, offsetY, null, null, initialVisible);
	}
	
	public static SimpleTooltipConstr simpleToolTip(final HasAllMouseHandlers target, final String text)
	{
		SimpleTooltipConstr constr = new SimpleTooltipConstr(text);
		ToolTipHandler handler = new ToolTipHandler(constr);
		handler.handle(target);
		return constr;
	}
	
	public static GalleryTooltipConstr galleryToolTip(HasAllMouseHandlers target, String image, String hpName, String hpDesc)
	{
		GalleryTooltipConstr constr = new GalleryTooltipConstr(image, hpName, hpDesc);
		ToolTipHandler handler = new ToolTipHandler(constr);
		handler.handle(target);
		return constr;
	}
	
	public static SeriesTooltipConstr seriesToolTip(final SeriesItem serItem, HasAllMouseHandlers target, String seriesDesc, String seriesDate, int imageCount, String seriesModality)
	{
		SeriesTooltipConstr constr = new SeriesTooltipConstr(serItem, seriesDesc, seriesDate, imageCount, seriesModality);
		new ToolTipHandler(constr).handle(target);
		
		return constr;
	}
	
	/**
	 * Listens on the tooltip popup itself, so the user can move the pointer from the target onto
	 * the tooltip without it closing.
	 */
	protected class TooltipOver implements MouseOverHandler, MouseOutHandler
	{
		@Override
		public void onMouseOver(MouseOverEvent event)
		{
			if (hideTimer != null)
			{
				hideTimer.cancel();
				hideTimer = null;
			}
		}
		
		@Override
		public void onMouseOut(MouseOutEvent event)
		{
			// The hideTimer check keeps a second mouse-out from replacing a hide that is already
			// pending.
			if (tooltip != null && hideTimer == null)
			{
				triggerHide();
			}
		}
	}
	
	public ToolTipHandler(ITooltipConstr constr)
	{
		this.constr = constr;
	}
	
	/**
	 * Starts the fixed-position show at once, so the tooltip appears even though the mouse never
	 * entered the target.
	 */
	public ToolTipHandler(ITooltipConstr constr, final HasAllMouseHandlers reference)
	{
		this.constr = constr;
		showFixed(reference);
	}
	
	// Shows the tooltip at the reference widget's position, or centered in the window otherwise
	public void showFixed(final HasAllMouseHandlers reference)
	{
		// Stored in showTimer so that a mouse-out on the target within the first 500 ms cancels
		// this fixed show as well.
		showTimer = new Timer()
		{
			@Override
			public void run()
			{
				// The window centre is the fallback for targets that are not widgets; for example,
				// a 1200x800 window gives 600, 400.
				int left = Window.getClientWidth() / 2;
				int top = Window.getClientHeight() / 2;
				if (reference instanceof Widget)
				{
					left = ((Widget)reference).getAbsoluteLeft();
					top = ((Widget)reference).getAbsoluteTop();
				}
				
				tooltip = constr.createTooltip(left, top);
				TooltipOver tt = new TooltipOver();
				tooltip.addMouseOverHandler(tt);
				tooltip.addMouseOutHandler(tt);
				tooltip.show();
				// Clearing the reference lets a later mouse-over schedule a new show.
				showTimer = null;
			}
		};
		showTimer.schedule(500);
	}
	
	@Override
	public void onMouseOver(MouseOverEvent event)
	{
		// Recorded before scheduling so the show has at least the entry point; onMouseMove keeps
		// it current during the delay.
		currentX = event.getClientX();
		currentY = event.getClientY();
		
		if (hideTimer != null)
		{
			hideTimer.cancel();
			hideTimer = null;
		}

		// Only one show is scheduled at a time, and none while a tooltip is already open, so
		// repeated over events don't stack timers.
		if (tooltip == null && showTimer == null)
		{
			showTimer = new Timer()
			{
				@Override
				public void run()
				{
					triggerShow();
				}
			};
			showTimer.schedule(500);
		}
	}
	
	@Override
	public void onMouseOut(MouseOutEvent event)
	{
		// Leaving within the 500 ms delay cancels the show, so a quick pass across the target
		// shows nothing.
		if (showTimer != null)
		{
			showTimer.cancel();
			showTimer = null;
		}
		
		if (tooltip != null && hideTimer == null)
		{
			triggerHide();
		}
	}
	
	/**
	 * Works both from the show timer and directly from a mouse down. It builds the tooltip at the
	 * last recorded position and then clears any pending show, so no second tooltip is created.
	 */
	private void triggerShow()
	{
		int left = currentX;
		int top = currentY;
		tooltip = constr.createTooltip(left, top);
		TooltipOver tt = new TooltipOver();
		tooltip.addMouseOverHandler(tt);
		tooltip.addMouseOutHandler(tt);
		tooltip.show();
		if (showTimer != null)
		{
			showTimer.cancel();
			showTimer = null;
		}
	}
	
	/**
	 * The hide runs after 500 ms unless a mouse-over on the target or the tooltip cancels
	 * hideTimer first. The run re-checks tooltip because a mouse down may already have hidden it.
	 */
	private void triggerHide()
	{
		hideTimer = new Timer()
		{
			@Override
			public void run()
			{
				if (tooltip != null)
				{
					tooltip.hide();
					tooltip = null;
				}
				hideTimer = null;
			}
		};
		hideTimer.schedule(500);
	}
	
	/**
	 * A click toggles the tooltip: an open one is hidden at once, otherwise one is shown
	 * immediately with no delay. Any pending show is cancelled afterwards in both cases.
	 */
	@Override
	public void onMouseDown(MouseDownEvent event)
	{
		if (tooltip != null)
		{
			tooltip.hide();
			tooltip = null;
		}
		else
		{
			triggerShow();
		}
		
		if (showTimer != null)
		{
			showTimer.cancel();
			showTimer = null;
		}
	}

	@Override public void onMouseUp(MouseUpEvent event) {}
	
	@Override
	public void onMouseMove(MouseMoveEvent event)
	{
		// Keeps the position current so a delayed show appears where the pointer is when the timer
		// fires, not where it entered.
		this.currentX = event.getClientX();
		this.currentY = event.getClientY();
	}

	@Override public void onMouseWheel(MouseWheelEvent event) {}
}
