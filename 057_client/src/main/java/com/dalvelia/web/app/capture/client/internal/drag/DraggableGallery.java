/*
 * Gallery whose elements can be reordered by dragging, driven either by native drag events or by
 * DraggingFallback through the int overloads. onDragStart records the element and starts a
 * DragLeaveObserver, each drag-over highlights and resets that observer, and onDrop passes the
 * destination index to handleReorder; applyNewOrder then animates the new order through
 * SmoothInsert.
 */
package com.dalvelia.web.app.capture.client.internal.drag;

import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.capture.client.EventComm;
import com.dalvelia.web.app.capture.client.internal.cap.CaptureGalleryElement;
import com.dalvelia.web.lib.shared.client.gui.gallery.Gallery;

import java.util.List;

public class DraggableGallery<E extends DraggableGalleryElement> extends Gallery<E> implements DragOverHandler, DropHandler, IDropzone<DraggableGalleryElement>, IDragLeaveHandler {
	/**
	 * Null when no drag started here, which makes the drop and drag-over handlers ignore events.
	 */
	protected DraggableGalleryElement elInDrag = null;
    protected int lastDropX, lastDropY;
    // Shared between smooth insterter and interaction handler to ensure no interaction is performed until smoothness occurred
    protected boolean insertInProgress = false;
    protected DragLeaveObserver observer = null;

	public DraggableGallery(AbsolutePanel parent, int topPos, int topOffset) {
		super(parent, topPos, topOffset);
		lastDropY = topPos;
	}
	
	public int indexOf(E element) {
		return indexOf(element.getElementId());
	}
	
	public int indexOf(int elementId) {
		List<E> elements_ = elements;
		for(int i=0; i<elements_.size(); i++)
			if(elements_.get(i).getElementId()==elementId)
				return i;
		return -1;
	}

	@Override
	public boolean highlightElement(int posX, int posY) {
		// While a drop animates, hover highlighting is skipped and reported as handled; onDrop
		// sets the flag and resetLastDropY clears it.
		if(insertInProgress)
			return true;
		return super.highlightElement(posX, posY);
	}
	
	//DraggableGalleryElement
	@Override
	public void onDragStart(DraggableGalleryElement el) {
		elInDrag = el;
		Timer t = new Timer() {
			@Override
			public void run() {
				elInDrag.setDragging(true);
			}
		};
		t.schedule(50);
		// The observer's constructor already starts its 500 ms countdown, so a drag that is never
		// followed by a drag-over ends through dragLeave.
		if(observer==null)
			observer = new DragLeaveObserver(this);
	}
	
	//container
	public void onDragOver(DragOverEvent event) {
		if(elInDrag==null)
			return;
		// Cancelling dragover's default is what lets the browser allow a drop here.
		event.preventDefault();
		onDragOver(event.getNativeEvent().getClientX(), event.getNativeEvent().getClientY());
	}
	public void onDragOver(int x, int y) {
		highlightElement(x, y, 50);
		notifyDragging();
	}
	
	public void onDrop(DropEvent event) {
		if(elInDrag==null)
			return;
		onDrop(event.getNativeEvent().getClientX(), event.getNativeEvent().getClientY());
	}
	public void onDrop(int x, int y) {
		insertInProgress = true;
		lastDropX = x;
		lastDropY = y;
		
		// With interactionToTheRight true and interactionIndex 2, destIdx is 3; with it false,
		// destIdx is 2.
		int destIdx = interactionToTheRight ? interactionIndex+1 : interactionIndex;
		
		handleReorder(elInDrag.getElementId(), destIdx);
		onDragEnd(elInDrag);
		// Ending the observer keeps its timer from calling dragLeave after the drop; elInDrag
		// stays set until applyNewOrder clears it.
		if(observer!=null)
			observer.endDragging();
		observer = null;
	}
	
	//DraggableGalleryElement
	@Override
	public void onDragEnd(DraggableGalleryElement el) {
		
	}

	@Override
	public void onHover(boolean isOver) {
		
	}
	
	protected void applyNewOrder(int[] fraIds) {
		new SmoothInsert<E>(this, fraIds, elements, lastDropX, lastDropY, elInDrag).smoothInsert();
		elInDrag = null;
	}
	
	void setElements(List<E> els) {
		// Widgets absent from the new list are removed from the parent panel before the list is
		// replaced.
		for(int i=0; i<elements.size(); i++) {
			if(!els.contains(elements.get(i)))
				parent.remove((Widget)elements.get(i));
		}
		elements = els;
	}
	
	void resetLastDropY() {
		lastDropY = topPos;
		insertInProgress = false;
	}

	protected void handleReorder(int fraId, int dstIdx) {

	}
	
	public void notifyDragging() {
		if(observer!=null)
			observer.notifyDragging();
	}

	public void notifyDrop() {
		CaptureGalleryElement elInDrag_ = (CaptureGalleryElement)elInDrag;
		if(elInDrag_!=null)
			EventComm.sendRemoveCaptureEvent(elInDrag_.getMovIndex(), elInDrag_.getElementId());
	}
	
	/**
	 * Run by the observer's timer: restores the element's style, drops the observer so the next
	 * drag builds a new one, and clears any fallback press.
	 */
	public void dragLeave() {
		DraggableGalleryElement elInDrag_ = elInDrag;
		if(elInDrag_!=null)
			elInDrag_.setDragging(false);
		onDragEnd(elInDrag_);
		elInDrag = null;
		observer = null;
		DraggingFallback.get().leave();
	}
}
