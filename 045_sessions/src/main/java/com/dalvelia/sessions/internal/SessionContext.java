/*
 * Per-session record of the creation time, the time of the last action, the timeout length and the
 * state. The record starts Running, with a 300000 ms (five-minute) timeout. lastAction starts
 * equal to creationTime, so idle time counts from creation until updateTimeStamp is first called.
 */
package com.dalvelia.sessions.internal;

public class SessionContext {
	protected String sessionId;
	protected long creationTime;
	protected long lastAction;
	protected long timeoutInMilli = 300000; 
	protected SessionState state = SessionState.Running;
	/**
	 * Static, so one 10000 ms value is shared by every context.
	 */
	protected static long inactiveInMilli = 10000;

	public SessionContext(String sessionId) {
		this.sessionId = sessionId;
		this.creationTime = System.currentTimeMillis();
		this.lastAction = this.creationTime; 
	}

	public void updateTimeStamp() {
		lastAction = System.currentTimeMillis(); 
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public long getLastAction() {
		return lastAction;
	}

	public void setSessionTimeout(long timeoutInMilli) {
		this.timeoutInMilli = timeoutInMilli;
	}

	public long getSessionTimeout() {
		return timeoutInMilli;
	}

	public SessionState getSessionState() {
		return state;
	}

	public void setSessionState(SessionState state) {
		this.state = state;
	}

}
