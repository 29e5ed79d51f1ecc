/*
 * Adds the DOM indeterminate state to a GWT CheckBox by working on the widget's first child
 * element.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.CheckBox;

public class CheckBoxTri extends CheckBox {
	protected boolean indet = false;

	public CheckBoxTri() {
		super();
	}

	public void setIndeterminate(boolean indeterminate) {
		indet = indeterminate;
		setIndeterminate(getElement().getFirstChildElement(), indeterminate);
	}

	/**
	 * Returns the last value passed to setIndeterminate, while getIndeterminate reads the element,
	 * which the click listener clears. After a click the two can differ.
	 */
	public boolean getIndet() {
		return indet;
	}

	public boolean getIndeterminate() {
		return getIndeterminate(getElement().getFirstChildElement());
	}

	protected static native boolean getIndeterminate(Element element)/*-{
		return !!element.indeterminate;
	}-*/;

	protected static native void setIndeterminate(Element e,
			boolean indeterminate)/*-{
		e.indeterminate = indeterminate;
		e.addEventListener(
				'click',
				function(event) {
					var e = event.target;
					if ((e != null) && (e.type == 'checkbox')) {
						e.indeterminate = false;
					}
				}, false);
	}-*/;

}
