/*
 * Asks for session status by GET with cmd=status before any caller parameters. TriggerSession then
 * adds the session id, e.g. "sId=s&cmd=status&x=1".
 */
package com.dalvelia.web.app.perpedes.client.trigger;

@SuppressWarnings("unused")
public class TriggerSessionStatus extends TriggerSession {

    protected static final TriggerSessionStatus instance = new TriggerSessionStatus();

    public static TriggerSessionStatus getInstance()
    { return instance; }

    public TriggerSessionStatus() {
        super();
    }

    public void triggerRequest(String params) {
        if (params != null)
            params = "cmd=status&"+params;
        else
            params = "cmd=status";
        super.triggerRequest(params);
    }

}
