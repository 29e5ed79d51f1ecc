package com.dalvelia.web.lib.shared.client.gui.gallery;

import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseUpEvent;

/**
 * A widget that a gallery clip lies over; it gets the mouse events the gallery does not take, at
 * coordinates relative to the clip.
 */
public interface IOverlappedWidget {

	public void onMouseMove(int x, int y, MouseMoveEvent e);

	public void onMouseUp(int x, int y, MouseUpEvent e);

	public void onMouseOut(int x, int y, MouseOutEvent e);
}
