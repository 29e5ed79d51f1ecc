package com.dalvelia.renderer;

public interface ILoadCompletedSync {

	/**
	 * Blocks until the data is loaded.
	 *
	 * @return true when loaded, false on failure or timeout
	 */
	public boolean waitForCompletion();
}
