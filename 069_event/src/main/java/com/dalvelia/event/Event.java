package com.dalvelia.event;

class Event implements IEvent {

	protected final EventManager man;
	protected final int eventId;
	protected Object payload;
	protected IEventHandlerProvider<? extends IEventHandler> provider;
	protected String path;
	protected EventDiscardInfo discardInfo = EventDiscardInfo.Single;
	protected EventPriority priority = EventPriority.Normal;
	protected boolean persistent;

	Event(EventManager man, int eventId) {
		this.man = man;
		this.eventId = eventId;
	}

	public int getEventId() {
		return eventId;
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public void setDestination(IEventHandlerProvider<? extends IEventHandler> provider, String path) {
		this.provider = provider;
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public EventDiscardInfo getDiscardInfo() {
		return discardInfo;
	}

	public void setDiscardInfo(EventDiscardInfo discardInfo) {
		this.discardInfo = discardInfo;
	}

	public void setPriority(EventPriority priority) {
		this.priority = priority;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public IResultInfo sendSync() {
		return man.sendSync(this);
	}

	public void sendAsync() {
		man.sendAsync(this, null);
	}

	public void sendAsync(ICallbackHandler callback) {
		man.sendAsync(this, callback);
	}

	@Override
	public String toString() {
		return EventManager.getEventName(eventId) + " -> " + (path != null ? path : provider);
	}
}
