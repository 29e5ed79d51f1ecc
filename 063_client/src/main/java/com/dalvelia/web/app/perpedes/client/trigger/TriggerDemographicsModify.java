/*
 * Submits content as a POST to the worklist URL with the parameter cmd=modify.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

@SuppressWarnings("unused")
public class TriggerDemographicsModify extends TriggerWorklist {

    public TriggerDemographicsModify() {
        super();
    }

    public void triggerSubmit(String content) {
        super.triggerSubmit("cmd=modify", content);
    }
    
}
