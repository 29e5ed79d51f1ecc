package com.dalvelia.web.app.host.client.wigs.ext;

/**
 * Receives changes of the pin state.
 */
public interface IPinable
{
	/**
	 * Called with true when pinned and false when unpinned.
	 */
	public void pin(boolean pinned);
}
