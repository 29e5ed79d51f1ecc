package com.dalvelia.event;

/**
 * Where an event stands in a sequence: a single event, or the start, progress and end of one. A
 * pending progress event is discarded when a newer event of the same id reaches the same handler.
 */
public enum EventDiscardInfo {
	Single, Start, Progress, End
}
