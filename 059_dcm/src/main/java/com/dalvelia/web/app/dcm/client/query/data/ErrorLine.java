/*
 * Styled panel holding a single label with the given error message, using the query-error style
 * names.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;

public class ErrorLine extends SimplePanel {

	
	public ErrorLine(String msg) {
		setStylePrimaryName("query-error");
		Label err = new Label(msg);
		err.setStylePrimaryName("query-error-label");
		add(err);
	}

}
