/*
 * Index-based helpers over a FilterableWidget's child list. They grow the list with null slots,
 * read past its end as null, cut it down to a size, and find a direct child by its "id" key.
 */
package com.dalvelia.ui.gwtk;

public class Util {
	public static void set(FilterableWidget w, int i, FilterableWidget child) {
		// Pads with nulls so the index exists; set at index 3 on an empty list gives [null, null,
		// null, child].
		while (w.children.size() <= i) {
			w.children.add(null);
		}
		w.children.set(i, child);
	}

	public static FilterableWidget get(FilterableWidget w, int i) {
		if (i >= w.children.size()) {
			return null;
		}
		return w.children.get(i);
	}

	public static int size(FilterableWidget w) {
		return w.children.size();
	}

	public static void trim(FilterableWidget w, int size) {
		while (w.children.size() > size) {
			// Removing at index size repeatedly drops the tail one element at a time.
			w.children.remove(size);
		}
	}

	public static String getId(FilterableWidget w) {
		return w.getWidget().get("id");
	}

	public static FilterableWidget lookup(FilterableWidget w, String id) {
		for (int i = 0; i < w.children.size(); i++) {
			if (id.equals(w.children.get(i).getWidget().get("id"))) {
				return w.children.get(i);
			}
		}
		return null;
	}
}
