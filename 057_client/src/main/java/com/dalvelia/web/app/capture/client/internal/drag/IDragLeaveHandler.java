/*
 * Callback invoked when a drag is judged to have ended.
 */
package com.dalvelia.web.app.capture.client.internal.drag;

public interface IDragLeaveHandler {
	public void dragLeave();
}
