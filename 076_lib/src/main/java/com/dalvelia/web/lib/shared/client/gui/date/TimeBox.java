package com.dalvelia.web.lib.shared.client.gui.date;

import com.google.gwt.user.client.ui.TextBox;

/**
 * A text box for a time; while empty it shows the format to type (e.g. "HH:MM").
 */
public class TimeBox extends TextBox {

	public TimeBox(String pattern) {
		getElement().setAttribute("placeholder", pattern);
		setStylePrimaryName("gwt-TimeBox");
		addStyleName("gwt-TextBox");
	}
}
