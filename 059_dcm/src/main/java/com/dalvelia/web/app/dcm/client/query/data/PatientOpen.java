/*
 * A clickable icon that swaps between open and closed styles and calls the toggle callback on each
 * click. It starts open, showing the close style.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;

/**
* Patient open / close control
*/
public class PatientOpen extends AbsolutePanel implements HasClickHandlers {

	protected boolean open = true;

	public PatientOpen(IToggleCallback callback) {
		setStylePrimaryName("query-pat-close");
		addClickHandler(new ExecuteHandler(callback));
	}

	private class ExecuteHandler implements ClickHandler {

		private IToggleCallback callback;

		public ExecuteHandler(IToggleCallback callback) {
			this.callback = callback;
		}
		
		public void onClick(ClickEvent event) {
			// Order per click: swap the style from the current flag, flip the flag, then notify
			// the callback.
			if (open) {
				setStylePrimaryName("query-pat-open");
			} else {
				setStylePrimaryName("query-pat-close");
			}
			open = !open;
			callback.toggle();
		}
	}

	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler,ClickEvent.getType());
	}

}
