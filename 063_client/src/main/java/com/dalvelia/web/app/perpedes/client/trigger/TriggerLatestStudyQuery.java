/*
 * Queries a patient's latest study by GET on the streaming URL with "query=patsty&" before the
 * caller's parameters. A shared static instance keeps its handlers across every later call.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

import com.dalvelia.web.app.perpedes.client.common.Host;

@SuppressWarnings("unused")
public class TriggerLatestStudyQuery extends Trigger {

    protected static final TriggerLatestStudyQuery instance = new TriggerLatestStudyQuery();

    public static TriggerLatestStudyQuery getInstance()
    { return instance; }

    public TriggerLatestStudyQuery() {
        super();
    }

    public String getUrl() {
        return Host.getInstance().getStreamingUrl();
    }
    
    public void triggerRequest(String params) {
        // For params "pid=5" the request carries "query=patsty&pid=5".
        super.triggerRequest("query=patsty&"+params);
    }
    
}
