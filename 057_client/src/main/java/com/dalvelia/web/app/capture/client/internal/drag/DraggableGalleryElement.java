/*
 * Gallery element that the browser can drag natively; it reports the start of its drag to its drop
 * zone and switches to a hidden style while it is being dragged.
 */
package com.dalvelia.web.app.capture.client.internal.drag;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragLeaveHandler;
import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.event.dom.client.HasDragLeaveHandlers;
import com.google.gwt.event.dom.client.HasDragStartHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.dalvelia.web.lib.shared.client.gui.gallery.GalleryElement;

public class DraggableGalleryElement extends GalleryElement implements DragStartHandler, HasDragStartHandlers, DragLeaveHandler, HasDragLeaveHandlers {
	protected boolean isDragging = false;
	protected IDropzone<DraggableGalleryElement> dest;
    protected int elementId;
	
	public DraggableGalleryElement(String style, IDropzone<DraggableGalleryElement> dest, int elementId) {
		super(style);
		this.dest = dest;
		this.elementId = elementId;
		
		// Marks the DOM node draggable so the browser fires drag events on it.
		getElement().setDraggable(Element.DRAGGABLE_TRUE);

		addDragStartHandler(this);
		addDragLeaveHandler(this);
	}
	
	public int getElementId() {
		return elementId;
	}
	
	//DraggableGallery
	public void setDragging(boolean drag) {
		// Switches the image's primary style name to the base style with a -hidden suffix while
		// dragging, and back to the base style otherwise.
		if(drag)
			img.setStylePrimaryName(style+"-hidden");
		else
			img.setStylePrimaryName(style);
		isDragging = drag;
	}
	
	//DragStartHandler
	@Override
	public void onDragStart(DragStartEvent event) {
		dest.onDragStart(this);
	}
	
	//DragLeaveHandler
	@Override
	public void onDragLeave(DragLeaveEvent event) {
		// Stops drag-leave at this element so it neither bubbles to ancestors nor takes its
		// default action.
		event.stopPropagation();
		event.preventDefault();
	}
	
	@Override
    public HandlerRegistration addDragStartHandler(DragStartHandler handler) {
        // Both registrations attach to this widget's own DOM node.
        return addDomHandler(handler, DragStartEvent.getType());
    }
	@Override
    public HandlerRegistration addDragLeaveHandler(DragLeaveHandler handler) {
        return addDomHandler(handler, DragLeaveEvent.getType());
    }
}
