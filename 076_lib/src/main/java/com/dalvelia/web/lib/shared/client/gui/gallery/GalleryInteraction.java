package com.dalvelia.web.lib.shared.client.gui.gallery;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;

/**
 * Mouse handling of a clip panel: moves magnify the gallery, a release over it selects the image
 * under the pointer; what happens beside the gallery goes to the overlapped widget.
 */
public class GalleryInteraction implements IGalleryInteraction, MouseMoveHandler, MouseUpHandler, MouseOutHandler {

	protected Gallery<?> gallery;

	@Override
	public void register(ClipPanel panel, Gallery<?> gallery) {
		this.gallery = gallery;
		panel.addDomHandler(this, MouseMoveEvent.getType());
		panel.addDomHandler(this, MouseUpEvent.getType());
		panel.addDomHandler(this, MouseOutEvent.getType());
	}

	@Override
	public void onMouseMove(MouseMoveEvent event) {
		if (gallery.highlightElement(event.getClientX(), event.getClientY()))
			return;
		ClipPanel clip = getClip(event.getSource());
		if (clip != null && clip.overlapped != null)
			clip.overlapped.onMouseMove(event.getRelativeX(clip.getElement()), event.getRelativeY(clip.getElement()), event);
	}

	@Override
	public void onMouseUp(MouseUpEvent event) {
		if (gallery.selectHighlighted())
			return;
		ClipPanel clip = getClip(event.getSource());
		if (clip != null && clip.overlapped != null)
			clip.overlapped.onMouseUp(event.getRelativeX(clip.getElement()), event.getRelativeY(clip.getElement()), event);
	}

	@Override
	public void onMouseOut(MouseOutEvent event) {
		ClipPanel clip = getClip(event.getSource());
		// moving onto an element inside the clip is no leaving
		EventTarget to = event.getNativeEvent().getRelatedEventTarget();
		if (clip != null && to != null && Element.is(to) && clip.getElement().isOrHasChild(Element.as(to)))
			return;
		gallery.shrink();
		if (clip != null && clip.overlapped != null)
			clip.overlapped.onMouseOut(event.getRelativeX(clip.getElement()), event.getRelativeY(clip.getElement()), event);
	}

	protected static ClipPanel getClip(Object source) {
		return source instanceof ClipPanel ? (ClipPanel) source : null;
	}
}
