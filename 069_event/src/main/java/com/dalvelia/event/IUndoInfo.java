package com.dalvelia.event;

/**
 * Undo information handed to the handlers along with an event.
 */
public interface IUndoInfo {
}
