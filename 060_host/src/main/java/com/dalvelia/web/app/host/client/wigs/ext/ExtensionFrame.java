/*
 * Wraps a single wig in a content panel placed under a control bar, and hides itself when the
 * mouse is not over it. Mouse over and mouse out on the frame switch both the frame and the
 * controls between visible and hidden styles, tracked by state. Once pinned, those handlers do
 * nothing; instead the pin button's hover drives directShow and directHide, which toggle only the
 * controls. A one-second timer hides the controls after construction unless a hover cancels it
 * first. Pin changes are relayed to the IPinable given at construction.
 */
package com.dalvelia.web.app.host.client.wigs.ext;

import com.google.gwt.event.dom.client.HasMouseOutHandlers;
import com.google.gwt.event.dom.client.HasMouseOverHandlers;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.wigs.IHPNoRemove;
import com.dalvelia.web.app.host.client.wigs.IWig;

import java.util.Iterator;

public class ExtensionFrame extends FlowPanel implements HasMouseOverHandlers, HasMouseOutHandlers, MouseOverHandler, MouseOutHandler, IHPNoRemove, IWig, IPinable
{
	protected static final int Hidden = 0;
	protected static final int Visible = 1;

	protected ExtensionControl controls;
	protected ExtensionContent content;

	protected IPinable pinable;
	protected boolean pinned = false;

	/**
	 * Read and flipped both by the frame's hover handlers and by directShow and directHide, so
	 * while pinned it tracks only the controls' visibility.
	 */
	protected int state = Hidden;

	public ExtensionFrame(IPinable pinable)
	{
		setStylePrimaryName("ex-frame-hidden");

		this.pinable = pinable;

		controls = new ExtensionControl(this);
		controls.setStylePrimaryName("ex-ctrl-visible");
		add(controls);

		content = new ExtensionContent();
		add(content);

		addMouseOverHandler(this);
		addMouseOutHandler(this);

		hider = new AutoHide();
		hider.schedule(1000);
	}

	protected AutoHide hider;

	protected class AutoHide extends Timer
	{
		@Override
		public void run()
		{
			controls.setStylePrimaryName("ex-ctrl-hidden");
			// Cleared so that onMouseOver does not cancel a timer that has already fired.
			hider = null;
		}
	}

	/**
	 * Adds the specified widget into the work area of the extension frame.
	 */
	@Override
	public void addWig(Widget wig)
	{
		content.add(wig);
	}

	@Override
	public Iterator<Widget> iteratorWig()
	{
		return content.iterator();
	}

	@Override
	public boolean removeWig(Widget w)
	{
		return content.remove(w);
	}

	/** IPinable implementation */
	@Override
	public void pin(boolean pinned)
	{
		this.pinned = pinned;
		pinable.pin(pinned);
	}

	@Override
	public void onMouseOver(MouseOverEvent event)
	{
		// While pinned, the frame keeps its current style and hover is handled through directShow
		// instead.
		if (pinned) return;
		if (state == Hidden)
		{
			if (hider != null)
			{
				// Cancelling the pending auto-hide stops it from hiding the controls that are
				// about to be shown.
				hider.cancel();
				hider = null;
			}
			setStylePrimaryName("ex-frame-visible");
			controls.setStylePrimaryName("ex-ctrl-visible");
			state = Visible;
		}
	}
	
	@Override
	public void onMouseOut(MouseOutEvent event)
	{
		if (pinned) return;
		if (state == Visible)
		{
			setStylePrimaryName("ex-frame-hidden");
			controls.setStylePrimaryName("ex-ctrl-hidden");
			state = Hidden;
		}
	}

	/**
	 * Shows the control panel while the extension frame is pinned.
	 * @see ExtensionControl.PinOverHandler#onMouseOver
	 */
	public void directShow()
	{
		// Unpinned hover is left to onMouseOver and onMouseOut, so this pair acts only when
		// pinned.
		if (!pinned) return;
		if (state == Hidden)
		{
			controls.setStylePrimaryName("ex-ctrl-visible");
			state = Visible;
		}
	}

	/** @see #directShow() */
	public void directHide()
	{
		if (!pinned) return;
		if (state == Visible)
		{
			controls.setStylePrimaryName("ex-ctrl-hidden");
			state = Hidden;
		}
	}

	@Override
	public HandlerRegistration addMouseOverHandler(MouseOverHandler handler)
	{
		return addDomHandler(handler, MouseOverEvent.getType());
	}

	@Override
	public HandlerRegistration addMouseOutHandler(MouseOutHandler handler)
	{
		return addDomHandler(handler, MouseOutEvent.getType());
	}
}
