/*
 * Ends the session by GET with cmd=end, storing by default. Trace: triggerRequest() passes
 * "store=true", which becomes "cmd=end&store=true", and then with id "s" becomes
 * "sId=s&cmd=end&store=true".
 */
package com.dalvelia.web.app.perpedes.client.trigger;

/**
 * Shared instance available through getInstance.
 */
@SuppressWarnings("unused")
public class TriggerSessionEnd extends TriggerSession {

    protected static final TriggerSessionEnd instance = new TriggerSessionEnd();

    public static TriggerSessionEnd getInstance()
    { return instance; }

    public TriggerSessionEnd() {
        super();
    }

    public void triggerRequest() {
        triggerRequest("store=true");
    }
    
    public void triggerRequest(String params) {
        if (params != null)
            params = "cmd=end&"+params;
        else
            params = "cmd=end";
        super.triggerRequest(params);
    }

}
