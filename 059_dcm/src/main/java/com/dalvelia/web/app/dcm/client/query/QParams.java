/*
 * Returns the iocm value from the page query string, or null when the query string is absent or
 * empty, or when the value is missing or empty.
 */
package com.dalvelia.web.app.dcm.client.query;

import com.google.gwt.user.client.Window;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

public class QParams {

	public static String getIOCMMode() {
		String value = null;
		String queryString = Window.Location.getQueryString();
		if (queryString != null && !queryString.isEmpty()) {
			value = ServletUtils.parseCommand(queryString, "iocm=");
			if (value == null || value.isEmpty()) {
				return null;
			}
		} else {
			return null;
		}
		return value;
	}
	
}
