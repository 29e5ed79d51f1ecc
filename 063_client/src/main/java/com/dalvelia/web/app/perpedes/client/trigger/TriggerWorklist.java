/*
 * Base for worklist commands; every subclass sends to the worklist URL.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

import com.dalvelia.web.app.perpedes.client.common.Host;

@SuppressWarnings("unused")
public class TriggerWorklist extends Trigger {

    public TriggerWorklist() {
        super();
    }

    public String getUrl() {
        return Host.getInstance().getWorklistUrl();
    }

}
