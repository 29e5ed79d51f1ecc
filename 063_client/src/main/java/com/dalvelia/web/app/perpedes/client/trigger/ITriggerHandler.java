package com.dalvelia.web.app.perpedes.client.trigger;

/**
 * Told just before a trigger sends its request.
 */
public interface ITriggerHandler
{

    public void handleTrigger();
    
}
