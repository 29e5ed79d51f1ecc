/*
 * Lifecycle states of a session: the watchdog moves idle sessions from Running to Inactive, and
 * timed-out sessions to Stopping and then Stopped.
 */
package com.dalvelia.sessions.internal;

public enum SessionState {
	Running, Inactive, Stopping, Stopped;
	
	public String toString() {
		switch(this) {
			case Running:
				return "Running";
				
			case Inactive:
				return "Inactive";
				
			case Stopping:
				return "Stopping";
				
			case Stopped:
				return "Stopped";
		}
		
		return super.toString();
	}
}
