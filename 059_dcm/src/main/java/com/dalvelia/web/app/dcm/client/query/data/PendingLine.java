/*
 * A placeholder panel showing a single pending image while a query awaits its response.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * Placeholder for pending requests
 */
public class PendingLine extends VerticalPanel {

	public PendingLine() {
		setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		setStylePrimaryName("query-pending");
		Image img = new Image("icons/placeholder.png");
		img.setStylePrimaryName("query-pending-image");
		add(img);
	}
}
