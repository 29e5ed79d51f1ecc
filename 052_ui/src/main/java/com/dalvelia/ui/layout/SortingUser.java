package com.dalvelia.ui.layout;

/**
 * Ordering defined by the user only.
 *
 */
public class SortingUser extends Sorting {
	
	/* See interface definition */
	public String getMethod() {
		// This name is matched by SortingHandler.setMethod.
		return "user";
	}

}
