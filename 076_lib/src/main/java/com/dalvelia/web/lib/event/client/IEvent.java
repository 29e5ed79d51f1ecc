package com.dalvelia.web.lib.event.client;

/**
 * An event of the browser side. It is sent to the server's event servlet, where it becomes an event
 * of the session's event manager, or it arrives from there through the polling of registered handlers.
 */
public interface IEvent {

	/**
	 * The logical event id, e.g. "renditionSize".
	 */
	public String getEventId();

	/**
	 * A received payload is a JSONValue (or null); a payload to send is what setPayload got.
	 */
	public Object getPayload();

	/**
	 * A String, a JSONValue, a number or a boolean; null sends no payload.
	 */
	public void setPayload(Object payload);

	/**
	 * The destination path of the handlers on the server, e.g. "ch.0.ui.ds.1.front".
	 */
	public void setDestination(String destination);

	public void setDiscardInfo(EventDiscardInfo discardInfo);

	public void setPersistent(boolean persistent);

	/**
	 * Sends the event and returns at once.
	 */
	public void sendAsync();

	/**
	 * Sends the event; the handler gets the result of the server side handlers, or the failure.
	 */
	public void sendAsync(ICallbackHandler callback);
}
