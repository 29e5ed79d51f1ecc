package com.dalvelia.ui.layout;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Ordering based on the order value of the image sets (descending)
 *
 */
public class SortingDate extends Sorting {

	/* See interface definition */
	synchronized public void token(JSONObject token) {
		super.token(token);
		// Sort only when the token made something visible; removals keep the current order.
		int    dsNr          = token.getInt("dspNr");
		if (dsNr > 0)
			Collections.sort(visible);
	}
	
	/* See interface definition */
	synchronized public void add(int dsNr, JSONObject content) {
		super.add(dsNr, content);
		Collections.sort(visible);
	}
	
	/* See interface definition */
	public String getMethod() {
		return "date";
	}
	
}
