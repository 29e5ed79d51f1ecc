package com.dalvelia.web.lib.event.client;

import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

/**
 * Wraps a handler so that an exception it throws is logged instead of stopping the delivery of the
 * events that follow.
 */
public class SaveEventHandler implements IEventHandler {

	protected IEventHandler handler;

	public SaveEventHandler(IEventHandler handler) {
		this.handler = handler;
	}

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		try {
			handler.handleEvent(event, undo, result);
		} catch (Throwable th) {
			ConsoleLog.log(Level.SEVERE, "Handling event " + event.getEventId() + " failed: " + th.getMessage(), th);
		}
	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		try {
			handler.handleUndoEvent(event, undo, result);
		} catch (Throwable th) {
			ConsoleLog.log(Level.SEVERE, "Handling undo of event " + event.getEventId() + " failed: " + th.getMessage(), th);
		}
	}
}
