package com.dalvelia.web.lib.event.client;

/**
 * Handles the events that the server delivers for the paths the handler is registered for.
 */
public interface IEventHandler {

	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result);

	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result);
}
