/*
 * Declares a single close operation for objects that can be closed.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

public interface ICloseable {
	public void close();
}
