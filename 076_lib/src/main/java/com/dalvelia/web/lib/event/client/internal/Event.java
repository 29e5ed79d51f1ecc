package com.dalvelia.web.lib.event.client.internal;

import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.ICallbackHandler;
import com.dalvelia.web.lib.event.client.IEvent;

/**
 * The events of the browser side; sending goes through the event manager.
 */
public class Event implements IEvent {

	protected String eventId;
	protected Object payload;
	protected String destination;
	protected EventDiscardInfo discardInfo = EventDiscardInfo.Single;
	protected boolean persistent = false;

	public Event(String eventId) {
		this.eventId = eventId;
	}

	@Override
	public String getEventId() {
		return eventId;
	}

	@Override
	public Object getPayload() {
		return payload;
	}

	@Override
	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public String getDestination() {
		return destination;
	}

	@Override
	public void setDestination(String destination) {
		this.destination = destination;
	}

	public EventDiscardInfo getDiscardInfo() {
		return discardInfo;
	}

	@Override
	public void setDiscardInfo(EventDiscardInfo discardInfo) {
		this.discardInfo = discardInfo;
	}

	public boolean isPersistent() {
		return persistent;
	}

	@Override
	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	@Override
	public void sendAsync() {
		EventManager.getInstance().sendAsync(this);
	}

	@Override
	public void sendAsync(ICallbackHandler callback) {
		EventManager.getInstance().sendAsync(this, callback);
	}
}
