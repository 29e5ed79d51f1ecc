/*
 * A line list whose create factory supplies a fresh OverviewClient for each new line.
 */
package com.dalvelia.web.maintenance.client.internal.overview;

import com.dalvelia.web.maintenance.client.internal.Lines;

public class OverviewClients extends Lines<OverviewClient> {

    @Override
    protected OverviewClient create() {
        return new OverviewClient();
    }

}
