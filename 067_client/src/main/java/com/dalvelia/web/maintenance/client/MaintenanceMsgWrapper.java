package com.dalvelia.web.maintenance.client;

import com.google.gwt.core.client.GWT;

/**
 * Holds the translatable texts of the maintenance page.
 */
public class MaintenanceMsgWrapper {

  public static final MaintenanceMsg Msg = GWT.create( MaintenanceMsg.class );

}
