/*
 * A line list whose factory creates an AppClient for each new application row.
 */
package com.dalvelia.web.maintenance.client.internal.app;

import com.dalvelia.web.maintenance.client.internal.Lines;

public class AppClients extends Lines<AppClient> {

    @Override
    protected AppClient create() {
        return new AppClient();
    }
}
