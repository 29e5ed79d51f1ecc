/*
 * Stacks an optional text label above one child widget, with an optional fixed pixel width; the
 * portal's forms and button rows are built from it.
 */
package com.dalvelia.web.app.ihe.client.portal;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

public class LabeledComponent extends FlowPanel
{
	public LabeledComponent(
		Widget child)
	{
		this(null, child, -1);
	}

	public LabeledComponent(
		Widget child,
		int w)
	{
		this(null, child, w);
	}

	public LabeledComponent(
		String lbl,
		Widget child)
	{
		this(lbl, child, -1);
	}


	public LabeledComponent(
		String lbl,
		Widget child,
		int w)
	{
		// With no label the primary style becomes the "-rev" variant, "portal-vpanel-rev".
		setStylePrimaryName("portal-vpanel"+(lbl==null ? "-rev" : ""));
		addStyleName("portal-padright");
		
		// -1 means no explicit width; any other value, such as 200, becomes the CSS width "200px".
		if ( w != -1 )
			setWidth(w + "px");
				
		if ( lbl != null ) {
			Label lblLbl = new Label(lbl);
			add(lblLbl);
		}
		
		add(child);
	}
}
