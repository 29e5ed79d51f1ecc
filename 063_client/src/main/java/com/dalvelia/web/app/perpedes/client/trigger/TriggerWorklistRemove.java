/*
 * Removes worklist entries by POSTing content with cmd=remove. Handlers on the shared instance
 * receive every later answer.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

@SuppressWarnings("unused")
public class TriggerWorklistRemove extends TriggerWorklist {

    protected static final TriggerWorklistRemove instance = new TriggerWorklistRemove();

    public static TriggerWorklistRemove getInstance()
    { return instance; }

    public TriggerWorklistRemove() {
        super();
    }

    /**
     * Callers supply only the body; the command is fixed here.
     */
    public void triggerSubmit(String content) {
        super.triggerSubmit("cmd=remove", content);
    }
    
}
