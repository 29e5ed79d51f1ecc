package com.dalvelia.event;

/**
 * Order in which pending events are delivered to a handler, highest first.
 */
public enum EventPriority {
	High, Normal, Timer, Bkgnd
}
