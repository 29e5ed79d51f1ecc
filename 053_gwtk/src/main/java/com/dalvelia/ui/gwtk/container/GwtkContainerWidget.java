/*
 * Groups child widgets under a description map and mirrors them into a FilterableWidget tree.
 * updateWidgets copies the description's String, Integer and Selector entries into the node. It
 * then updates each child into the slot with the same index, reusing the node already there.
 * start, finish and unregister are forwarded to each child in list order, and screen capture and
 * size come from the first child.
 */
package com.dalvelia.ui.gwtk.container;

import com.dalvelia.ui.IGuiRoot;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.Selector;
import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.ui.gwtk.FilterableWidget;
import com.dalvelia.ui.gwtk.IGwtkWidget;
import com.dalvelia.ui.gwtk.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GwtkContainerWidget implements IGwtkWidget {
	/**
	 * Counter shared by all instances, starting at 100; createUid is synchronized so concurrent
	 * constructions get distinct ids.
	 */
	protected static long uid = 100;

	protected static synchronized long createUid() {
		return uid++;
	}

	protected List<IGwtkWidget> children = new ArrayList<IGwtkWidget>();
	protected WidgetDescr descr;

	public GwtkContainerWidget(WidgetDescr descr) {
		this(descr, createUid());
	}

	public GwtkContainerWidget(WidgetDescr descr, long uid) {
		this.descr = descr;
		// The id is stored as a string under "wigUid" in the description, so updateWidgets copies
		// it into the widget tree.
		descr.put("wigUid", "" + uid);
	}

	public void addWidget(IWidget widget) {
		children.add((IGwtkWidget) widget);
	}

	public void removeWidget(IWidget widget) {
		children.remove(widget);
	}

	@Override
	public List<IGwtkWidget> getChildren() {
		return children;
	}

	@Override
	public void start() {
		for (int i = 0; i < children.size(); i++) {
			children.get(i).start();
		}
	}

	@Override
	public void finish() {
		for (int i = 0; i < children.size(); i++) {
			children.get(i).finish();
		}
	}

	@Override
	public void unregister(IGuiRoot root) {
		for (int i = 0; i < children.size(); i++) {
			children.get(i).unregister(root);
		}
	}
	
	@Override
	public FilterableWidget updateWidgets(FilterableWidget w) {
		if (w == null) {
			w = new FilterableWidget();
		}

		w.incUpdateTicket();
		Iterator<Map.Entry<String, Object>> itr = descr.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Object> e = itr.next();
			// Integers are copied as their decimal text; values of any other type are not copied.
			if (e.getValue() instanceof String) {
				w.put(e.getKey(), (String) e.getValue());
			} else if (e.getValue() instanceof Integer) {
				w.put(e.getKey(), ((Integer) e.getValue()).toString());
			} else if (e.getValue() instanceof Selector) {
				w.put((Selector) e.getValue());
			}
		}
		for (int i = 0; i < children.size(); i++) {
			// Util.get gives null for a slot not yet filled, so that child builds a new node;
			// existing slots are handed back to the same-index child for reuse.
			Util.set(w, i, children.get(i).updateWidgets(Util.get(w, i)));
		}
		// Drops nodes left from children removed since the last update; a node with 5 slots and 3
		// children keeps 3.
		Util.trim(w, children.size());

		return w;
	}

	@Override
	public WidgetDescr getDescr() {
		return descr;
	}
	
	@Override
	public Map<String, Object> screenCapture(Map<String, Object> params) {
		return children.get(0).screenCapture(params);
	}
	
	@Override
	public int[] determineSize() {
		return children.get(0).determineSize();
	}
	
}
