package com.dalvelia.web.lib.event.client;

/**
 * Base class of the handlers that apps register at the event manager.
 */
public abstract class EventHandler implements IEventHandler {
}
