package com.dalvelia.event;

/**
 * Controls the access of the event manager to one handler, see
 * {@link IEventHandler#provideAccessControl()}. Created by {@link EventManager#createDiscardControl()}.
 */
public interface IDiscardControl {
}
