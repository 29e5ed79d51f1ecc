package com.dalvelia.event;

/**
 * An event of a session, created by {@link EventManager#createEvent(int)}. It is sent to the handlers
 * the provider gives or, without a provider, to the handlers registered at or below its path; an
 * event without provider and path goes to all handlers of the session.
 */
public interface IEvent {

	public int getEventId();

	public Object getPayload();

	public void setPayload(Object payload);

	public void setDestination(IEventHandlerProvider<? extends IEventHandler> provider, String path);

	/**
	 * @return the destination path, null when the event is sent to a provider
	 */
	public String getPath();

	public EventDiscardInfo getDiscardInfo();

	public void setDiscardInfo(EventDiscardInfo discardInfo);

	public void setPriority(EventPriority priority);

	/**
	 * A persistent event is kept for its path and delivered again to each handler registered there
	 * later.
	 */
	public void setPersistent(boolean persistent);

	/**
	 * Delivers the event on the calling thread.
	 * 
	 * @return the results of all handlers, empty when no handler received the event
	 */
	public IResultInfo sendSync();

	/**
	 * Delivers the event on other threads.
	 */
	public void sendAsync();

	/**
	 * Delivers the event on other threads and passes the results to the callback once all handlers
	 * are done.
	 */
	public void sendAsync(ICallbackHandler callback);
}
