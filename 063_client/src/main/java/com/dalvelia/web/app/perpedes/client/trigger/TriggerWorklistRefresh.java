/*
 * Adds nothing but a shared instance; triggerRequest() sends a bare GET to the worklist URL, and
 * parameters pass unchanged.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

@SuppressWarnings("unused")
public class TriggerWorklistRefresh extends TriggerWorklist {

    protected static final TriggerWorklistRefresh instance = new TriggerWorklistRefresh();

    public static TriggerWorklistRefresh getInstance()
    { return instance; }

    public TriggerWorklistRefresh() {
        super();
    }

}
