package com.dalvelia.ui.layout;

import com.dalvelia.ui.IWidget;

/**
 * Do not reorder, do nothing
 *
 */
public class SortingNone extends Sorting {

	/* See interface definition */
	public String getMethod() {
		// This name is matched by SortingHandler.setMethod.
		return "none";
	}
	
	/* See interface definition */
	synchronized public void reorder(IWidget dss) {
	}
	
}
