package com.dalvelia.web.lib.shared.client.dnd;

/**
 * Marks a widget whose elements stay draggable when DraggableUtil makes its neighbours not
 * draggable.
 */
public interface DraggableTrue {
}
