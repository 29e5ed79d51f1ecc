/*
 * Small clickable panel that opens a TagPanel for the instance JSON it was built with. The JSON is
 * kept in the handler, and a new TagPanel is created on each click.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;

public class InstanceInfo extends AbsolutePanel implements HasClickHandlers {

	public InstanceInfo(JSONObject ser) {
		setStylePrimaryName("query-ins-info");
		
		addClickHandler(new ExecuteHandler(ser));
	}

	private class ExecuteHandler implements ClickHandler {

		protected JSONObject ser;
		
		public ExecuteHandler(JSONObject ser) {
			this.ser = ser;
		}
		
		@Override
		public void onClick(ClickEvent event) {
			TagPanel tp = new TagPanel(ser);
			tp.show();
			
			// Stops the click from bubbling to the enclosing Instance row, whose handler would
			// otherwise open a display window.
			event.stopPropagation();
		}
	}

	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler, ClickEvent.getType());
	}
}
