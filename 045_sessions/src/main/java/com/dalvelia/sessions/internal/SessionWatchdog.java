package com.dalvelia.sessions.internal;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IShutDownNotifier;

import java.util.List;

public class SessionWatchdog extends Thread {
	
	public static final int eventPrepareShutDown = EventManager.getEventId("prepareShutDown");
	public static final int eventSessionShutDown = EventManager.getEventId("sessionShutDown");
	public static final int eventManagerShutDown = EventManager.getEventId("managerShutDown");
	
	protected Sessions sessions;
	
	public SessionWatchdog(Sessions sessions) {
		super("SessionWatchdog");
		// Daemon, so this thread never keeps the JVM alive.
		setDaemon(true);
		this.sessions = sessions;
	}
	
	public void run() {
		while (true) {
			try {
				synchronized (this) {
					// Polls every 5 seconds; setSessionTimeout can notify it to wake it early.
					wait(5000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			List<SessionContext> runningSessions = 
					sessions.getRunningSessions();
			
			boolean atLeastOneRunning = false;
			// Iterates a copy of the session list, so entries added or removed meanwhile are seen on
			// the next pass.
			for (int i=0; i<runningSessions.size(); i++) {
				final SessionContext context = runningSessions.get(i);
				SessionState state = context.getSessionState();
				if (state == SessionState.Stopped) {
					continue;
				}
				
				atLeastOneRunning = true;
				long timeout = context.getSessionTimeout();
				// A negative timeout means the session never expires; it still counts as running,
				// so it keeps the watchdog alive.
				if (timeout < 0) {
					continue;
				}
				long idleDuration = System.currentTimeMillis() - context.getLastAction();
				if (idleDuration > SessionContext.inactiveInMilli
						&& state == SessionState.Running
					) 
				{
					context.setSessionState(SessionState.Inactive);
				}
				// Sessions idle past their timeout are shut down; a timeout of 0 expires at once,
				// which is how Kill works.
				if (idleDuration > context.getSessionTimeout()
						&&
						(
								state == SessionState.Running
								|| state == SessionState.Inactive
						)
				) {
					System.out.println("{"+context.getSessionId()+"} Session timed out.");
					context.setSessionState(SessionState.Stopping);
		    		// send shutdown event to the session and wait until it has shut down
					EventManager man = EventManager.getInstance(context.getSessionId());
					IEvent kill = man.createEvent(eventSessionShutDown);
					kill.setDestination(null, "event");
					// Blocks this loop until the session reports that its shutdown is complete, so
					// other sessions are not checked in the meantime.
					IResultInfo result = kill.sendSync();
					IShutDownNotifier notify = (IShutDownNotifier) result.get("sync");
					notify.waitForShutDown();

					context.setSessionState(SessionState.Stopped);
				}
			}
			
			// When no session remains alive, the watchdog clears itself and exits; the next
			// updateTimeout call starts a new one.
			if (!atLeastOneRunning) {
				synchronized (sessions) {
					// lock the sessions object, which guards watchdog creation,
					// so no new watchdog is created in the same moment
					this.sessions.watchdog = null;
				}
				break;
			}
		}
	}
}
