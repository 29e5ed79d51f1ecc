package com.dalvelia.event;

/**
 * Handed back by the "sessionShutDown" event: tells when the session has shut down.
 */
public interface IShutDownNotifier {

	public void waitForShutDown();
}
