package com.dalvelia.event;

/**
 * Receives the events sent to the paths it is registered at.
 */
public interface IEventHandler {

	/**
	 * The result is null for events sent asynchronously without a callback.
	 */
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result);

	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result);

	/**
	 * A handler that returns a discard control gets its events one at a time, and pending progress
	 * events may be discarded for newer ones; with null it is called from any thread at once.
	 */
	public IDiscardControl provideAccessControl();
}
