package com.dalvelia.event.util;

import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of handlers that stands as the destination of an event: the event reaches all of them.
 */
public class EventHandlerProviderContainer implements IEventHandlerProvider<IEventHandler> {

	protected final List<IEventHandler> handlers = new ArrayList<IEventHandler>();

	public synchronized void add(IEventHandler handler) {
		handlers.add(handler);
	}

	public synchronized Iterator<IEventHandler> iterator() {
		return new ArrayList<IEventHandler>(handlers).iterator();
	}

	public Iterator<IEventHandler> iterator(IEvent event, String suffix) {
		return iterator();
	}
}
