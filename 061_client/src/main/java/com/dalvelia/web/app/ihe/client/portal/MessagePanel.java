/*
 * Shows a short HTML message in an overlay and fades it in and out by stepping the element's CSS
 * opacity on a repeating timer. show fades in and then schedules a fade-out after a delay. modal
 * fades in and stays until hide is called. The inner Fade object holds the opacity state that both
 * directions share.
 */
package com.dalvelia.web.app.ihe.client.portal;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.Widget;

public class MessagePanel extends AbsolutePanel
{
	private HTML			lbl;
	private MessagePanel.Fade fade;

	public MessagePanel(
		RootLayoutPanel rootLayoutPanel)
	{
		setStylePrimaryName("portal-msg-panel-outer");
		setVisible(false);
		
		FlowPanel inner = new FlowPanel();
		inner.setStylePrimaryName("portal-msg-panel-inner");
		add(inner);
		
		lbl = new HTML();
		lbl.setStylePrimaryName("portal-msg-label");
		inner.add(lbl);

		fade = new Fade(this);
		
		// The panel attaches itself to the root layout panel, not to the caller's widget, so it
		// floats over the page.
		rootLayoutPanel.add(this);
	}

	public void show(
		String msg)
	{
		show(msg, 1500);
	}

	public void show(
		String msg,
		int time)
	{
		// setHTML renders markup, so callers must escape any text that is not meant as HTML.
		lbl.setHTML(msg);
		fade.fadeIn();
		
		Timer timer = new Timer() {
			@Override
			public void run()
			{
				fade.fadeOut();				
			}
		};
		timer.schedule(time);
	}

	public void modal(
		String msg)
	{
		lbl.setHTML(msg);
		fade.fadeIn();
	}

	public void hide()
	{
		fade.fadeOut();
	}

	class Fade 
	{
		private Widget widget;
		private Element elem;

		/**
		 * Times are in milliseconds. With a 20 ms step, a fade-in takes 120/20 = 6 ticks of 1/6
		 * opacity, and a fade-out takes 60/20 = 3 ticks of 1/3.
		 */
		private int timeIn = 120;
		private int timeOut = 60;
		private int timeStep = 20;
		
		private double curOpacity = 0;
		private double dstOpacity = 0;
		private double opacityDelta;
		
		private Timer timer;
		
		public Fade(
			final Widget widget)
		{
			this.widget = widget;
			elem = widget.getElement();
			
			timer = new Timer() {
				@Override
				public void run()
				{
					// Each tick adds the signed delta and clamps at the target, because repeated
					// sums such as six additions of 1/6 need not land exactly on 1.0. Reaching 0
					// also hides the widget.
					curOpacity += opacityDelta;
					
					if ( opacityDelta > 0 ) {
						if ( curOpacity >= dstOpacity ) {
							curOpacity = dstOpacity;
							elem.getStyle().setOpacity(curOpacity);
							cancel();
						}
						else
							elem.getStyle().setOpacity(curOpacity);
					}
					else if ( opacityDelta < 0 ) {
						if ( curOpacity <= dstOpacity ) {
							curOpacity = dstOpacity;
							elem.getStyle().setOpacity(curOpacity);
							widget.setVisible(false);
							cancel();
						}
						else
							elem.getStyle().setOpacity(curOpacity);
					}
				}
			};
		}
		
		public void fadeIn()
		{
			dstOpacity = 1.0;
			opacityDelta = calcOpacityDelta(timeIn);
			// Starts from the current opacity, so a fade-in begun during a fade-out continues from
			// that level rather than from zero.
			elem.getStyle().setOpacity(curOpacity);
			widget.setVisible(true);
			timer.scheduleRepeating(timeStep);
		}
		
		public void fadeOut()
		{
			dstOpacity = 0.0;
			opacityDelta = -calcOpacityDelta(timeOut);
			timer.scheduleRepeating(timeStep);
		}
		
		private double calcOpacityDelta(
			int time)
		{
			return 1.0 / (time/(double)timeStep);
		}
	}
}
