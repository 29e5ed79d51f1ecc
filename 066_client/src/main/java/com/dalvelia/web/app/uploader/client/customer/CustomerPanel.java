/*
 * A top-level container that shows one customer page at a time and keeps it sized with the window.
 * setCustomerPage swaps the page and reapplies the stored size. setSize enforces a minimum height
 * and passes the size on to the page when it is IResizeable.
 */
package com.dalvelia.web.app.uploader.client.customer;

import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.IResizeable;

public class CustomerPanel extends AbsolutePanel implements ResizeHandler, IResizeable
{
	protected int width;
	protected int height;
	protected Widget currentPage;
	
	public CustomerPanel()
	{
		super();
		this.width = 0;
		this.height = 0;
		currentPage = null;
		setStylePrimaryName("main-frame");
	}
	
	public void setCustomerPage(Widget page)
	{
		clear();
		add(page, -1, -1);
		currentPage = page;
		// Reapplies the last size so the new page is sized at once, before any resize event.
		setSize(width, height);
	}
	
	@Override
	public void onResize(ResizeEvent event)
	{
		setSize(event.getWidth(), event.getHeight());
	}

	@Override
	public void setSize(int width, int height)
	{
		// Heights under 600 are raised, so a 480 px window gives a 600 px panel; width has no
		// minimum.
		if (height < 600) height = 600;
		this.width = width;
		this.height = height;
		setSize(width+"px", height+"px");
		if (currentPage instanceof IResizeable) ((IResizeable)currentPage).setSize(width, height);
	}
}
