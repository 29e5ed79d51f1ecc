/*
 * GWT entry point for the monitor page. It reads an id from the query string, falling back to
 * "sId=" when "id=" is absent. It then places a MonitorPanel into the element "monitor-content"
 * and turns off window scrolling. Any exception thrown during startup is reported in a browser
 * alert.
 */
package com.dalvelia.web.app.ihe.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.dalvelia.web.app.ihe.client.monitor.MonitorPanel;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

public class Monitor implements EntryPoint {

	/**
	 * Created once when the class loads and reached from anywhere as Monitor.Msg.
	 */
	public static final MonitorMsgWrapper Msg = new MonitorMsgWrapper();

	protected MonitorPanel monPanel = new MonitorPanel();

	public void onModuleLoad() {
		try {
			// Find any parameter of interest.
			String queryString = Window.Location.getQueryString();
			String sId = ServletUtils.parseCommand(queryString, "id=");
			if (sId == null) {
				sId = ServletUtils.parseCommand(queryString, "sId=");
			}

			// Wire up.
			RootPanel.get("monitor-content").add(monPanel, -1, -1);
			Window.enableScrolling(false);

		} catch (Throwable th) {
			Window.alert("Monitor: " + th.getMessage());
		}
	}

}
