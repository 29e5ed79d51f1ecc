/*
 * Absolutely positioned base page styled "monitor-main", whose history token is null.
 * createBackString turns "42" into "&id=42", and null or an empty id into "".
 */
package com.dalvelia.web.app.ihe.client.monitor;

import com.google.gwt.user.client.ui.AbsolutePanel;

public class Page extends AbsolutePanel implements IHistoryTokenProvider {

	public static String createBackString(String sId) {
		if (sId == null || sId.isEmpty()) {
			return "";
		}

		return "&id=" + sId;
	}

	public Page() {
		setStylePrimaryName("monitor-main");
	}

	@Override
	public String getHistoryToken() {
		return null;
	}

}
