package com.dalvelia.web.app.ihe.client;

import com.google.gwt.core.client.GWT;

/**
 * Holds the translatable texts of the monitor page.
 */
public class MonitorMsgWrapper {

	public static final MonitorMsg Msg = GWT.create(MonitorMsg.class);

}
