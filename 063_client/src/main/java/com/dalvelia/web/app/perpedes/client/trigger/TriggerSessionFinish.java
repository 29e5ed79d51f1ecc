/*
 * Finishes the session by GET with cmd=finish, not storing by default. Trace: triggerRequest()
 * passes "store=false", which becomes "cmd=finish&store=false", and then with id "s" becomes
 * "sId=s&cmd=finish&store=false".
 */
package com.dalvelia.web.app.perpedes.client.trigger;

@SuppressWarnings("unused")
public class TriggerSessionFinish extends TriggerSession {

    protected static final TriggerSessionFinish instance = new TriggerSessionFinish();

    public static TriggerSessionFinish getInstance()
    { return instance; }

    public TriggerSessionFinish() {
        super();
    }

    public void triggerRequest() {
        triggerRequest("store=false");
    }
    
    public void triggerRequest(String params) {
        if (params != null)
            params = "cmd=finish&"+params;
        else
            params = "cmd=finish";
        super.triggerRequest(params);
    }

}
