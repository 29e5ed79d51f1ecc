/*
 * Restarts the filler's chain after scrolling, but only when the first child's absolute top has
 * moved more than MinDiff pixels since the last restart; for example, a move from 0 to -60
 * triggers a restart and -30 does not.
 */
package com.dalvelia.web.app.dcm.client.portal;

import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.user.client.ui.FlowPanel;

public class TreeFillerScrollHandler implements ScrollHandler
{
	protected final static int MinDiff = 50;
	protected TreeFiller filler;
	protected FlowPanel  wig;
	protected int lastPos = 0;

	public TreeFillerScrollHandler(TreeFiller filler, FlowPanel wig)
	{
		this.filler = filler;
		this.wig    = wig;
	}

	public void onScroll(ScrollEvent event)
	{
		if (wig.getWidgetCount() < 1)
			return;
		int currPos = wig.getWidget(0).getAbsoluteTop();
		if (Math.abs(currPos - lastPos) > MinDiff)
		{
			lastPos = currPos;
			filler.start();
		}
	}
}
