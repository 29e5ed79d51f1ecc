/*
 * Queries patients by GET on the streaming URL, prefixing "query=patient&" to the caller's
 * parameters. The static instance lets callers share one object, so handlers added to it receive
 * every later answer.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

import com.dalvelia.web.app.perpedes.client.common.Host;

@SuppressWarnings("unused")
public class TriggerDemographicsQuery extends Trigger {

    protected static final TriggerDemographicsQuery instance = new TriggerDemographicsQuery();

    public static TriggerDemographicsQuery getInstance()
    { return instance; }

    public TriggerDemographicsQuery() {
        super();
    }

    public String getUrl() {
        return Host.getInstance().getStreamingUrl();
    }
    
    public void triggerRequest(String params) {
        // For params "id=7" the request carries "query=patient&id=7".
        super.triggerRequest("query=patient&"+params);
    }
    
}
