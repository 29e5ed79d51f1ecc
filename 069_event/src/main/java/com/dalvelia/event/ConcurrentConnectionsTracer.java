package com.dalvelia.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of the HTTP connections the clients of each session hold open, of their last access
 * and of the way their event handlers poll (with or without callback).
 */
public class ConcurrentConnectionsTracer {

	protected static final ConcurrentConnectionsTracer instance = new ConcurrentConnectionsTracer();

	public static ConcurrentConnectionsTracer getInstance() {
		return instance;
	}

	protected static class Session {
		protected int open;
		protected int maxOpen;
		protected long lastAccess;
		protected Map<String, Boolean> callbackTypes = new HashMap<String, Boolean>();
	}

	protected final Map<String, Session> sessions = new HashMap<String, Session>();

	protected Session get(String sessionId) {
		Session s = sessions.get(sessionId);
		if (s == null) {
			sessions.put(sessionId, s = new Session());
		}
		s.lastAccess = System.currentTimeMillis();
		return s;
	}

	/**
	 * A request of the session that is answered at once.
	 */
	public synchronized void event(String sessionId) {
		get(sessionId);
	}

	/**
	 * A request of the session that stays open (a poll) begins.
	 */
	public synchronized void open(String sessionId) {
		Session s = get(sessionId);
		s.open++;
		if (s.open > s.maxOpen) {
			s.maxOpen = s.open;
			if (s.maxOpen > 1) {
				System.out.println("{" + sessionId + "} " + s.maxOpen + " concurrent connections");
			}
		}
	}

	public synchronized void close(String sessionId) {
		Session s = get(sessionId);
		if (s.open > 0) {
			s.open--;
		}
	}

	/**
	 * The client context of the session polls with or without callback.
	 */
	public synchronized void type(String sessionId, String managerId, boolean callback) {
		get(sessionId).callbackTypes.put(managerId, callback);
	}

	/**
	 * The client context of the session is gone.
	 */
	public synchronized void type(String sessionId, String managerId) {
		Session s = get(sessionId);
		s.callbackTypes.remove(managerId);
		if (s.open == 0 && s.callbackTypes.isEmpty()) {
			sessions.remove(sessionId);
		}
	}
}
