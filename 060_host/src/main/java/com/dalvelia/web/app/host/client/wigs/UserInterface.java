/*
 * A vertical panel that collapses to zero width and later restores the width stored by
 * setInitialWidth. Each change is deferred with a zero-delay Timer, then reported to the shared
 * ResizeHandler.
 */
package com.dalvelia.web.app.host.client.wigs;

import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.host.shared.SerializedWidget;

public class UserInterface extends VerticalPanel implements IHPWidget
{
	public static UserInterface modOrCreate(SerializedWidget w, IHPWidget exist, ResizeHandler resHan)
	{
		String wigUid = w.getWigUid();

		if (exist != null && exist.getWigUid().equals(wigUid))
		{
			return((UserInterface) exist);
		}

		return(new UserInterface(wigUid, resHan));
	}

	protected String wigUid;
	protected ResizeHandler resHan;

	public UserInterface(String wigUid, ResizeHandler resHan)
	{
		this.wigUid = wigUid;
		this.resHan = resHan;

		this.setVerticalAlignment(HasVerticalAlignment.ALIGN_TOP);
	}

	public String getWigUid()
	{
		return(this.wigUid);
	}

	public String initialWidth = null;
	public void setInitialWidth(String width)
	{
		initialWidth = width;
	}

	protected boolean minimized = false;

	/**
	 * The minimized flag only changes when the deferred timer runs. Two toggles made before it
	 * runs both take the same branch.
	 */
	public void toggle()
	{
		if (minimized)
		{
			show();
		}
		else
		{
			hide();
		}
	}

	public void show()
	{
		// Defer the action, because we are in a click handler
		Timer t = new Timer()
		{
			public void run()
			{
				// If setInitialWidth was never called, initialWidth is still null here.
				UserInterface.this.setWidth(initialWidth);
				minimized = false;
				// Passes a null event, so the handler must not read it.
				resHan.onResize(null);
			}
		};
		t.schedule(0);
	}

	public void hide()
	{
	// Defer the action, because we are in a click handler
		Timer t = new Timer()
		{
			public void run()
			{
				UserInterface.this.setWidth("0px");
				minimized = true;
				resHan.onResize(null);
			}
		};
		t.schedule(0);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[ UI ");
		sb.append(this.wigUid);
		sb.append("]");
		return(sb.toString());
	}
}
