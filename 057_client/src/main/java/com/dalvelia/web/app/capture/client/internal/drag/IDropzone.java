/*
 * Receiver of drag start, drag end and hover notifications from draggable elements.
 */
package com.dalvelia.web.app.capture.client.internal.drag;

public interface IDropzone<E extends DraggableGalleryElement> {
	public void onDragStart(E element);
	public void onDragEnd(E element);
	public void onHover(boolean isOver);
}
