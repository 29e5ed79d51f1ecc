/*
 * Handles the events that control sessions: setting the current session's timeout, shutting down
 * one session, and shutting down all sessions. handleEvent fetches the shared Sessions registry on
 * first use and then branches on the event id. killSession blocks until the target session
 * confirms it has shut down, and killAllSessions uses it for every other instance before shutting
 * down its own manager without waiting.
 */
package com.dalvelia.sessions;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IShutDownNotifier;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.sessions.internal.SessionWatchdog;
import com.dalvelia.sessions.internal.Sessions;

public class SessionController implements IEventHandler {
	protected static final int eventSetSessionTimeout = EventManager.getEventId("setSessionTimeout");
	protected static final int eventKillSession = EventManager.getEventId("killSession");
	protected static final int eventKillAllSessions = EventManager.getEventId("killAllSessions");
	protected Sessions sessions;

	@Override
	public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
		// Double-checked lazy lookup under the class lock, so that events arriving together on
		// first use fetch the Sessions instance only once.
		if (sessions == null) {
			synchronized (SessionController.class) {
				if (sessions == null) {
					sessions = Sessions.getInstance();
				}
			}
		}

		if (event.getEventId() == eventSetSessionTimeout) {
			Long timeoutInMilli = null;
			// The timeout may arrive as a Long or as a decimal String such as "60000". Any other
			// payload type fails the String cast, and a non-numeric string makes parseLong throw.
			if (event.getPayload() instanceof Long) {
				timeoutInMilli = (Long) event.getPayload(); 
			}else {
				timeoutInMilli = Long.parseLong((String) event.getPayload());
			}
			sessions.setSessionTimeout(EventManager.getInstance().getSessionId(),
					timeoutInMilli);
		}
		else if (event.getEventId() == eventKillSession) {
			String sessionId = (String) event.getPayload();
			killSession(sessionId);
		}
		else if (event.getEventId() == eventKillAllSessions) {
			killAllSessions();
		}
	}

	protected synchronized void killAllSessions() {
		String myself = EventManager.getInstance().getSessionId();
		String[] running = EventManager.getRunningInstances();
		for (int i = 0; i < running.length; i++) {
			// Other sessions are stopped one at a time, and each call blocks until that session
			// confirms. The caller's own session is skipped here and handled last by killManager,
			// which does not wait.
			if (!myself.equals(running[i])) {
				killSession(running[i]);
			}
		}
		killManager(myself);
	}
	
	protected void killSession(String sessionId) {
		EventManager man = EventManager.getInstance(sessionId);
		// ask session to just exit

		IEvent kill = man.createEvent(SessionWatchdog.eventSessionShutDown);
		kill.setDestination(null, "event");

		// The handler that receives the event fills the result with an IShutDownNotifier under the
		// key "sync". waitForShutDown then holds this thread until that session has ended.
		IResultInfo r = kill.sendSync();
		IShutDownNotifier notify = (IShutDownNotifier) r
				.get("sync");

		// wait for confirmation
		notify.waitForShutDown();
	}
	
	protected void killManager(String sessionId) {
		EventManager man = EventManager.getInstance(sessionId);
		IEvent kill = man.createEvent(SessionWatchdog.eventManagerShutDown);
		kill.setDestination(null, "event");
		kill.sendAsync();
	}

	@Override
	public void handleUndoEvent(IEvent event, IUndoInfo undo,
			IResultInfo result) {

	}

	@Override
	public IDiscardControl provideAccessControl() {
		return null;
	}

}
