package com.dalvelia.web.lib.shared.client.dnd;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Widget;

import java.util.Iterator;

/**
 * Keeps widgets from starting browser drags (images and links are draggable by default).
 */
public class DraggableUtil {

	/**
	 * The widget's element and all elements in it become not draggable.
	 */
	public static void setNotDraggable(Widget widget) {
		setNotDraggable(widget.getElement());
	}

	/**
	 * Every child widget of the panel becomes not draggable, except those marked DraggableTrue.
	 */
	public static void setChildsNotDraggable(HasWidgets panel) {
		Iterator<Widget> itr = panel.iterator();
		while (itr.hasNext()) {
			Widget child = itr.next();
			if (child instanceof DraggableTrue)
				continue;
			if (child instanceof HasWidgets) {
				child.getElement().setDraggable(Element.DRAGGABLE_FALSE);
				setChildsNotDraggable((HasWidgets) child);
			} else
				setNotDraggable(child);
		}
	}

	protected static void setNotDraggable(Element el) {
		el.setDraggable(Element.DRAGGABLE_FALSE);
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (Element.is(node))
				setNotDraggable(Element.as(node));
		}
	}
}
