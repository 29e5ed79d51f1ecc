/*
 * An image widget that cancels its own drag-start events, preventing the browser default and
 * stopping propagation, so it cannot be dragged natively.
 */
package com.dalvelia.web.app.host.client.ovl;

import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.user.client.ui.Image;

public class ImageNoDrag extends Image implements DragStartHandler
{

	public ImageNoDrag(String url)
	{
		super(url);
		addDragStartHandler(this);
	}

	@Override
	public void onDragStart(DragStartEvent event)
	{
		event.preventDefault();
		event.stopPropagation();
		
	}

}
