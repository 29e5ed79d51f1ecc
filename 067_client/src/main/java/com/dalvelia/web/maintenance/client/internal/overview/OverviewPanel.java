/*
 * Content panel built around an OverviewClients list and typed as an IManagementHandler; it adds
 * no behaviour of its own.
 */
package com.dalvelia.web.maintenance.client.internal.overview;

import com.dalvelia.web.maintenance.client.internal.ContentPanel;
import com.dalvelia.web.maintenance.client.internal.IManagementHandler;

public class OverviewPanel extends ContentPanel<OverviewClients> implements IManagementHandler {

    public OverviewPanel() {
        super(new OverviewClients());
    }


}
