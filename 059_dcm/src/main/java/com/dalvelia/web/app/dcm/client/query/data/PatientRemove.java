/*
 * A clickable icon that detaches its target's parent widget, taking the target and all of that
 * parent's other children with it.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Patient removal control
 */
public class PatientRemove extends AbsolutePanel implements HasClickHandlers {

	public PatientRemove(Widget callback) {
		setStylePrimaryName("query-pat-remove");
		addClickHandler(new ExecuteHandler(callback));
	}

	private class ExecuteHandler implements ClickHandler {

		private Widget callback;

		public ExecuteHandler(Widget callback) {
			this.callback = callback;
		}
		
		public void onClick(ClickEvent event) {
			// Removes the target's parent, not the target itself, so the target must have a parent
			// when clicked.
			callback.getParent().removeFromParent();
		}
	}

	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler,ClickEvent.getType());
	}

}
