/*
 * Refreshes the current session's inactivity timeout on every event this handler receives, except
 * the two shutdown events. Sessions.updateTimeout is given the session id reported by the
 * no-argument EventManager instance.
 */
package com.dalvelia.sessions;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.sessions.internal.Sessions;

public class SessionWatcher implements IEventHandler {
	protected static final int eventPrepareShutDown = EventManager.getEventId("prepareShutDown");
	protected static final int eventSessionShutDown = EventManager.getEventId("sessionShutDown");

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		if ( event.getEventId() == eventPrepareShutDown ) {
			// shutdown events do not touch the timeout
		}
		else if ( event.getEventId() == eventSessionShutDown ) {
			// shutdown events do not touch the timeout
		}
		else {
			// touch timeout
			Sessions.getInstance().updateTimeout(EventManager.getInstance().getSessionId());
		}
	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	@Override
	public IDiscardControl provideAccessControl() {
		return null;
	}

}
