package com.dalvelia.web.lib.shared.client.gui.date;

import com.google.gwt.user.client.ui.TextBox;

/**
 * A text box for a date; while empty it shows the format to type (e.g. "DD.MM.YYYY").
 */
public class DateBox extends TextBox {

	public DateBox(String pattern) {
		getElement().setAttribute("placeholder", pattern);
		setStylePrimaryName("gwt-DateBox");
		addStyleName("gwt-TextBox");
	}
}
