/*
 * Refreshes study data by GET on the streaming URL with "query=study&" before the caller's
 * parameters. The shared static instance keeps its handlers across calls.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

import com.dalvelia.web.app.perpedes.client.common.Host;

@SuppressWarnings("unused")
public class TriggerStudyRefresh extends Trigger {

    protected static final TriggerStudyRefresh instance = new TriggerStudyRefresh();

    public static TriggerStudyRefresh getInstance()
    { return instance; }

    public TriggerStudyRefresh() {
        super();
    }

    public String getUrl() {
        return Host.getInstance().getStreamingUrl();
    }
    
    public void triggerRequest(String params) {
        // For params "uid=U" the request carries "query=study&uid=U".
        super.triggerRequest("query=study&"+params);
    }
    
}
