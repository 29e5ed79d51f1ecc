package com.dalvelia.web.app.ihe.client;

import com.google.gwt.core.client.GWT;

/**
 * Holds the translatable texts of the portal page.
 */
public class PortalMsgWrapper {

	public static final PortalMsg Msg = GWT.create(PortalMsg.class);

}
