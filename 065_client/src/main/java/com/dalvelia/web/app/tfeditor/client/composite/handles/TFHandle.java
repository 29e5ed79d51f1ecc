/*
 * Base for handles that share one list with their siblings and hold a relative position, normally
 * between 0 and 1. Setting a position reorders that shared list by comparing neighbouring
 * positions, and remove takes the handle out of it, so a handle's list is the single place its
 * ordering lives.
 */
package com.dalvelia.web.app.tfeditor.client.composite.handles;

import java.util.List;

public class TFHandle <T extends TFHandle<?>> {
	
	protected double pos;
	
	protected List<T> myList;
	
	public TFHandle(List<T> my_list){
		myList = my_list;
	}
	
	public double getRelPos() {
		return pos;
	}

	/**
	 * Scales the relative position to pixels and truncates: 0.25 at width 200 gives 50, 0.999 at
	 * width 10 gives 9.
	 */
	public int getAbsPos(int width) {
		return ((int)(pos*width));
	}
	
	public void setRelPos(double pos) {
		this.pos = pos;
		// Lists of one handle or none need no reordering; otherwise passes over neighbouring pairs
		// repeat until a whole pass makes no swap.
		if (myList.size()> 1){
			// Bubble sort by position until no more swaps happen
			boolean swapped = false;
			while (true){
				swapped = false;
				T helper = myList.get(0);
				for (int i = 1; i < myList.size(); i++) {
					T actual = myList.get(i);
					if (helper.getRelPos() > actual.getRelPos()) {
						myList.set(i-1, actual);
						myList.set(i, helper);
						swapped = true;
					}
					helper = actual;
				}
				if (!swapped)
					break;
			}
		} 
	}

	/**
	 * Removes the first entry of the shared list that equals this handle.
	 */
	public void remove() {
		myList.remove(this);
	}

	
}
