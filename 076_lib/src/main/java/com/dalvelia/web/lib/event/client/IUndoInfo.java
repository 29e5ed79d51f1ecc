package com.dalvelia.web.lib.event.client;

/**
 * Undo information of an event; the browser side keeps none.
 */
public interface IUndoInfo {
}
