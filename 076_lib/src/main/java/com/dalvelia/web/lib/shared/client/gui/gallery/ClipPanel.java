package com.dalvelia.web.lib.shared.client.gui.gallery;

import com.google.gwt.event.dom.client.HasMouseOutHandlers;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * The area of a gallery: the overlapped widget at its top, the gallery (set by the subclass) and
 * the gallery's elements, which grow over the overlapped widget when magnified.
 */
public class ClipPanel extends AbsolutePanel implements HasMouseOutHandlers {

	protected Gallery<?> galleryPanel;
	protected IOverlappedWidget overlapped;

	/**
	 * @param overlapped placed at the top left if it is a widget; may be null
	 */
	public ClipPanel(IOverlappedWidget overlapped) {
		this.overlapped = overlapped;
		if (overlapped instanceof Widget)
			add((Widget) overlapped, 0, 0);
	}

	@Override
	public HandlerRegistration addMouseOutHandler(MouseOutHandler handler) {
		return addDomHandler(handler, MouseOutEvent.getType());
	}
}
