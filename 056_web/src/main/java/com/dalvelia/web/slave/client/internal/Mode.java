package com.dalvelia.web.slave.client.internal;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.dalvelia.web.slave.client.EventComm;

/**
 * Mode interface, used for sub-sequential load generation requests.
 *
 */
public abstract class Mode {
	protected String host;
	protected String sId;
	protected boolean inited = false;

	/**
	 * Mode constructor.
	 * 
	 * @param host Hostname (e.g. 'http://localhost:8888').
	 * @param sId The session ID.
	 */
	public Mode(String host, String sId) {
		this.host = host;
		this.sId = sId;
	}
	
	/**
	 * Mode iteration.
	 */
	public void iterate() {
		// The first iteration uses an InitializationCallback, which fires one extra event on
		// response; every later iteration gets a plain InteractionCallback, so only the first
		// round sends two events.
		RequestCallback cb = inited ? new InteractionCallback() : new InitializationCallback();
		inited = true;
		
		// nextEvent() runs once per call here, and once more in InitializationCallback, so its
		// state advances per event sent.
		EventComm.sendInteractionEvent(host, sId, nextEvent(), cb);
	}

	/**
	 * Obtain next URL to be sent to the TUT.
	 * 
	 * @return Parameter string, to be appended at the host path.
	 */
	public abstract String nextEvent();
	
	/**
	 * After the first response, immediately sends the next interaction event.
	 */
	protected class InitializationCallback implements RequestCallback {
		public void onResponseReceived(Request request, Response response) {
			EventComm.sendInteractionEvent(host, sId, nextEvent(), new InteractionCallback());
		}

		public void onError(Request request, Throwable exception) {
		}
	}
	
	/**
	 * Does nothing on response or error, so each iteration is one fire-and-forget request.
	 */
	protected class InteractionCallback implements RequestCallback {
		public void onResponseReceived(Request request, Response response) {
		}

		public void onError(Request request, Throwable exception) {
		}
	}
}
