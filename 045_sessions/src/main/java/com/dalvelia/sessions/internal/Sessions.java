/*
 * Process-wide registry of sessions, kept in a map for lookup by id and in a list for snapshots,
 * each guarded by its own lock. updateTimeout creates or refreshes a session, swaps a Stopped one
 * for a fresh context, and starts a SessionWatchdog if none exists; the watchdog clears that field
 * under this object's lock when no session is left running. setSessionTimeout wakes the watchdog
 * so a changed timeout takes effect without waiting for its next pass.
 */
package com.dalvelia.sessions.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sessions {
	
	protected static Sessions instance = new Sessions();
	
	public static Sessions getInstance() {
		return instance;
	}
	
	protected Map<String, SessionContext> sessionMap = 
			new HashMap<String, SessionContext>();
	protected List<SessionContext> sessionList = 
			new ArrayList<SessionContext>();
	protected SessionWatchdog watchdog;
	
	private Sessions() {
	}
	
	/**
	 * Reads under the lock first, then reads again under the lock before creating, so two callers
	 * with the same new id share one context; the list add happens after the map lock is released.
	 */
	private SessionContext getOrCreateSession(String sessionId) {
		SessionContext context = null;
		synchronized (sessionMap) {
			context = sessionMap.get(sessionId);
		}
		if (context == null) {
			synchronized (sessionMap) {
				context = sessionMap.get(sessionId);
				if (context != null) {
					return context;
				}
				context = new SessionContext(sessionId);
				sessionMap.put(sessionId, context);
			}
			
			synchronized (sessionList) {
				sessionList.add(context);
			}
		}
		return context;
	}
	
	public void updateTimeout(String sessionId) {
		SessionContext context = getOrCreateSession(sessionId);
		if (context.getSessionState() == SessionState.Stopped) {
			// replace a stopped session with a fresh context
			SessionContext old = null;
			synchronized (sessionMap) {
				context = new SessionContext(sessionId);
				old = sessionMap.put(sessionId, context);
			}
			synchronized (sessionList) {
				// Drops the stopped context so the list keeps one entry per id.
				sessionList.remove(old);
				sessionList.add(context);
			}
		}
		// A Stopping session keeps its old last-action time; any other state is stamped as active
		// now.
		if (context.getSessionState() != SessionState.Stopping) {
			context.updateTimeStamp();
		}
		// The watchdog is started on the first update, and again after it exits once no session is
		// running. The second check is made under this object's lock, which the watchdog also
		// takes when clearing the field, so two watchdogs cannot start.
		if (watchdog == null) {
			synchronized (this) {
				if (watchdog == null) {
					watchdog = new SessionWatchdog(this);
					watchdog.start();
				}
			}
		}
	}
	
	public void setSessionTimeout(
			String sessionId, 
			long timeoutInMilli
		) {
		// Creates the session if it is unknown, so a timeout can be set before any update.
		SessionContext context = getOrCreateSession(sessionId);
		context.setSessionTimeout(timeoutInMilli);
		// wake the watchdog so the new timeout is checked at once
		if (watchdog != null) {
			synchronized (watchdog) {
				watchdog.notify();
			}
		}
	}
	
	public List<SessionContext> getRunningSessions() {
		// Returns a copy taken under the list's lock, so callers can walk it while others add or
		// remove entries.
		synchronized (sessionList) {
			return new ArrayList<SessionContext>(sessionList);
		}
	}

}
