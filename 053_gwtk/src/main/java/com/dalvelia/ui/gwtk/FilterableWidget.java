/*
 * Holds one widget's serialized key/value data, a tree of child nodes and a list of selectors
 * whose values depend on request parameters. filterWidgets walks this tree and builds a separate
 * SerializedWidget tree for one set of parameters. At each node it clones the stored widget and
 * writes in each selector's value for those parameters. It then recurses into the children in list
 * order.
 */
package com.dalvelia.ui.gwtk;

import com.dalvelia.ui.Selector;
import com.dalvelia.web.app.host.shared.SerializedWidget;

import java.util.ArrayList;
import java.util.List;

public class FilterableWidget {
	protected SerializedWidget widget = new SerializedWidget();
	protected List<FilterableWidget> children = new ArrayList<FilterableWidget>();
	protected List<Selector> sels = new ArrayList<Selector>();

	public void incUpdateTicket() {
		widget.incUpdateTicket();
	}

	public void put(String key, String value) {
		widget.put(key, value);
	}

	public void put(Selector sel) {
		sels.add(sel);
	}

	public SerializedWidget getWidget() {
		return widget;
	}

	public List<FilterableWidget> getFilterableChildren() {
		return children;
	}

	public List<Selector> getSelectors() {
		return sels;
	}

	public SerializedWidget filterWidgets(String params) {
		return filter(this, params);
	}

	protected static SerializedWidget filter(FilterableWidget w, String params) {
		SerializedWidget clone = (SerializedWidget) w.getWidget().clone();
		// The clone gets its own fresh child list, so the result tree holds only the filtered
		// copies built below, in the same order as the source children.
		clone.children = new ArrayList<SerializedWidget>(w.getFilterableChildren().size());
		List<Selector> selectors = w.getSelectors();
		if (selectors != null) {
			for (int i = 0; i < selectors.size(); i++) {
				Selector s = selectors.get(i);
				String sv = s.getValue(params);
				// When a selector yields null, the key keeps whatever value the clone already had.
				if (sv != null) {
					clone.put(s.getKey(), sv);
				}
			}
		}
		List<FilterableWidget> children = w.getFilterableChildren();
		for (int i = 0; i < children.size(); i++) {
			clone.children.add(filter(children.get(i), params));
		}
		return clone;
	}
}
