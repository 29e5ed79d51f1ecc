/*
 * Base for portal pages; QueryPortal calls the empty show and hide hooks.
 */
package com.dalvelia.web.app.dcm.client.portal;

import com.google.gwt.user.client.ui.FlowPanel;

public class QueryPage extends FlowPanel {
	
	public void show() {
	}
	
	public void hide() {
	}
	
}
