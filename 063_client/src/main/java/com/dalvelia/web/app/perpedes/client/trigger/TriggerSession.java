/*
 * Base for session commands sent to the schepp URL. The session id is static, so setting it
 * through any session trigger makes every session trigger send it first.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

import com.dalvelia.web.app.perpedes.client.common.Host;

@SuppressWarnings("unused")
public class TriggerSession extends Trigger {

    protected static String sId;
    
    public TriggerSession() {
        super();
    }

    public String getUrl()
    { return Host.getInstance().getScheppUrl(); }
    
    public void triggerRequest(String params) {
        // Without a session id, params pass through unchanged; with id "s" and params "cmd=end"
        // they become "sId=s&cmd=end".
        if (sId != null) {
            if (params != null)
                params = "sId="+sId+"&"+params;
            else
                params = "sId="+sId;
        }
        super.triggerRequest(params);
    }

    public void setSessionId(String sId) {
        TriggerSession.sId = sId;
    }

    public String getSessionId() {
        return sId;
    }

}
