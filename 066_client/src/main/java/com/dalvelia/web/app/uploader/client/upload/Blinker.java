/*
 * Switches a widget's primary style between the regular and notify names every 80 ms. start runs
 * the first step at once. Each step picks the style by the parity of count, decrements it and
 * reschedules while count is not negative, so start(20) makes 21 steps ending on the regular
 * style.
 */
package com.dalvelia.web.app.uploader.client.upload;

import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Widget;

public class Blinker
{
	protected Widget w;
	protected String styleRegular;
	protected String styleNotify;

	public Blinker(Widget w, String styleRegular, String styleNotify)
	{
		super();
		this.w = w;
		this.styleRegular = styleRegular;
		this.styleNotify = styleNotify;
	}

	public void start(int count)
	{
		new BlinkerTimer(count).run();
	}
	
	protected class BlinkerTimer extends Timer
	{
		protected int count;

		public BlinkerTimer(int count)
		{
			this.count = count;
		}

		@Override
		public void run()
		{
			if (count %2 == 0)
			{
				w.setStylePrimaryName(styleRegular);
			}
			else
			{
				w.setStylePrimaryName(styleNotify);
			}
			
			count--;
			
			if (count >= 0)
			{
				schedule(80);
			}
		}
	}
}
