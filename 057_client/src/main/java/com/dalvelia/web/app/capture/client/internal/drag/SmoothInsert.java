/*
 * Animates a drop by widening the gap at the drop point over 50 ten-millisecond steps. It then
 * rebuilds the gallery's element list in the order of the given ids and clears the drag state.
 */
package com.dalvelia.web.app.capture.client.internal.drag;

import com.google.gwt.user.client.Timer;

import java.util.ArrayList;
import java.util.List;

public class SmoothInsert<E extends DraggableGalleryElement> {
	protected DraggableGallery<E> gal;
	protected int[] fraIds;
	protected List<E> elements;
	protected int lastDropX;
	protected int lastDropY;
	protected DraggableGalleryElement elInDrag;
	protected int removedIdx;
	
	protected class SmoothTimer extends Timer {
		protected final static int InitialCount = 50;
		
		protected int counter = InitialCount;
		@Override
		public void run() {
			if(counter>0) {
				// Spread grows toward 48: counter 50 gives 0, counter 25 gives 24, and counter 1
				// gives 47, making the third argument 50 plus 23, that is 73.
				int spread = (int)(((float)(InitialCount-counter))/InitialCount*48f);
				gal.highlightElement(lastDropX, lastDropY, 50+(int)(spread*0.5), removedIdx, spread);
				--counter;
				this.schedule(10);
			} else {
				insert();
			}
		}		
	}
	
	public SmoothInsert(DraggableGallery<E> gal, int[] fraIds, List<E> elements, int lastDropX, int lastDropY, DraggableGalleryElement elInDrag) {
		this.gal = gal;
		this.fraIds = fraIds;
		this.elements = elements;
		this.lastDropX = lastDropX;
		this.lastDropY = lastDropY;
		this.elInDrag = elInDrag;
		this.removedIdx = elInDrag!=null ? gal.indexOf(elInDrag.getElementId()) : -1;
	}
	
	public void smoothInsert() {		
		// Without a known dragged element there is nothing to animate, so the list is rebuilt at
		// once.
		if(removedIdx<0) {
			insert();
			return;
		} else {
			Timer t = new SmoothTimer();
			t.schedule(10);
		}
	}
	
	public void insert() {
		List<E> els = new ArrayList<E>(fraIds.length);
		for(int i=0; i<fraIds.length; i++) {
			int id = fraIds[i];
			
			E el = null;
			// Ids with no matching element are skipped, so the new list can be shorter than
			// fraIds.
			for(int idx=0; idx<elements.size() && el==null; idx++) {
				E e = elements.get(idx);
				if(e.getElementId()==id)
					el = e;
			}
			
			if(el!=null)
				els.add(el);
		}
		
		gal.setElements(els);
		gal.highlightElement(lastDropX, lastDropY, 0);
		if(elInDrag!=null)
			elInDrag.setDragging(false);
		gal.resetLastDropY();
	}
}
