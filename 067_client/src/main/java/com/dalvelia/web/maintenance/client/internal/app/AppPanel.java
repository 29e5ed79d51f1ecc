/*
 * The content panel for the applications view, built around one AppClients list; it adds nothing
 * beyond that constructor.
 */
package com.dalvelia.web.maintenance.client.internal.app;

import com.dalvelia.web.maintenance.client.internal.ContentPanel;
import com.dalvelia.web.maintenance.client.internal.IManagementHandler;

public class AppPanel extends ContentPanel<AppClients> implements IManagementHandler {
   
    public AppPanel() {
        super(new AppClients());
    }
}
