/*
 * A line list whose factory creates an AppClientSub for each new sub-line.
 */
package com.dalvelia.web.maintenance.client.internal.app;

import com.dalvelia.web.maintenance.client.internal.Lines;

public class AppClientSubs extends Lines<AppClientSub> {

    @Override
    protected AppClientSub create() {
        return new AppClientSub();
    }
}
