/*
 * Watchdog that calls the handler's dragLeave once 500 ms pass without notifyDragging; each
 * notifyDragging restarts the countdown and endDragging stops it.
 */
package com.dalvelia.web.app.capture.client.internal.drag;

import com.google.gwt.user.client.Timer;

public class DragLeaveObserver {
	protected IDragLeaveHandler back;
	protected Timer watchdog;

	public DragLeaveObserver(IDragLeaveHandler feedback) {
		back = feedback;
		watchdog = new Timer() {
			@Override
			public void run() {
				back.dragLeave();
			}
		};
		watchdog.schedule(500);
	}

	public void notifyDragging() {
		watchdog.cancel();
		watchdog.schedule(500);
	}

	public void endDragging() {
		watchdog.cancel();
	}
}
