package com.dalvelia.web.app.host.client.wigs.ext;

import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.wigs.IHPNoRemove;

// Holds a single wig. Adding a new wig removes the former one.
public class ExtensionContent extends SimplePanel implements IHPNoRemove
{
	public ExtensionContent()
	{
		setStylePrimaryName("ex-ctnt");
		addStyleName("bkgnd");
	}

	/**
	 *  Adds the specified widget. The former widget, if any, is removed first.
	 */
	@Override
	public void add(Widget w)
	{
		// Re-adding the widget already held returns early, so it is not removed and re-attached.
		if (getWidget() == w) return;
		// SimplePanel holds one child, so the old one must be removed before super.add accepts the
		// new one.
		if (getWidget() != null) remove(getWidget());
		super.add(w);
	}

	@Override
	public boolean remove(Widget w)
	{
		return super.remove(w);
	}
}
