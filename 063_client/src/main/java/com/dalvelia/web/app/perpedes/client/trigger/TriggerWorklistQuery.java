/*
 * Queries the worklist by GET with "cmd=query&" before the caller's parameters.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

@SuppressWarnings("unused")
public class TriggerWorklistQuery extends TriggerWorklist {

    public TriggerWorklistQuery() {
        super();
    }
    
    public void triggerRequest(String params) {
        super.triggerRequest("cmd=query&"+params);
    }
    
}
