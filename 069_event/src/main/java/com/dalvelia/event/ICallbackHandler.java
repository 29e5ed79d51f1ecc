package com.dalvelia.event;

/**
 * Called once an asynchronously sent event has been handled by all its handlers.
 */
public interface ICallbackHandler {

	public void handleCallback(IEvent event, IResultInfo result);
}
