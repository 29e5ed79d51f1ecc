/*
 * GWT entry point for the portal page. It reads the id parameter the same way as Monitor, taking
 * "sId=" only when "id=" is missing. It then builds a PortalPanel that receives the
 * RootLayoutPanel itself, adds the panel to it and disables window scrolling. Startup exceptions
 * end in an alert.
 */
package com.dalvelia.web.app.ihe.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.dalvelia.web.app.ihe.client.portal.PortalPanel;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

public class Portal implements EntryPoint {

	public static final PortalMsgWrapper Msg = new PortalMsgWrapper();

	protected PortalPanel portalPanel;
	
	public void onModuleLoad() {
		try {
			// Find any parameter of interest.
			String queryString = Window.Location.getQueryString();
			String sId = ServletUtils.parseCommand(queryString, "id=");
			if (sId == null) {
				sId = ServletUtils.parseCommand(queryString, "sId=");
			}

			// Wire up.
			RootLayoutPanel rootLayoutPanel = RootLayoutPanel.get();
			// The panel is given the root layout panel as well as being added to it below.
			portalPanel = new PortalPanel(rootLayoutPanel);
			rootLayoutPanel.add(portalPanel);
			Window.enableScrolling(false);
			
		} catch (Throwable th) {
			Window.alert("Portal: " + th.getMessage());
		}
	}

}
