package com.dalvelia.event;

import java.util.Iterator;

/**
 * Provides the handlers an event is delivered to. Registered at a path, it is asked with the part of
 * the event's path below that path as suffix (null when there is none).
 */
public interface IEventHandlerProvider<T extends IEventHandler> extends Iterable<T> {

	public Iterator<T> iterator(IEvent event, String suffix);
}
