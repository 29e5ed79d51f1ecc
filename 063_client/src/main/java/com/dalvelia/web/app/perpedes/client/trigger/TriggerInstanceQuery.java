/*
 * Queries instances by GET on the streaming URL; ReportEntry creates a new one for each download.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

import com.dalvelia.web.app.perpedes.client.common.Host;

@SuppressWarnings("unused")
public class TriggerInstanceQuery extends Trigger {

    public TriggerInstanceQuery() {
        super();
    }

    public String getUrl() {
        return Host.getInstance().getStreamingUrl();
    }
    
    public void triggerRequest(String params) {
        // Caller parameters follow "query=inst&", e.g. "query=inst&Modality=SR".
        super.triggerRequest("query=inst&"+params);
    }
    
}
