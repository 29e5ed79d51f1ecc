/*
 * Adds a worklist entry by POSTing content with cmd=add. Handlers on the shared instance receive
 * every later answer.
 */
package com.dalvelia.web.app.perpedes.client.trigger;

@SuppressWarnings("unused")
public class TriggerWorklistAdd extends TriggerWorklist {

    protected static final TriggerWorklistAdd instance = new TriggerWorklistAdd();

    public static TriggerWorklistAdd getInstance()
    { return instance; }

    public TriggerWorklistAdd() {
        super();
    }

    /**
     * Callers supply only the body; the command is fixed here.
     */
    public void triggerSubmit(String content) {
        super.triggerSubmit("cmd=add", content);
    }
    
}
