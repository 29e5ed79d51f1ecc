/*
 * An absolute-positioned panel that also takes click handlers, so SlaveLine can stack bar segments
 * in it and react to clicks on the bar.
 */
package com.dalvelia.web.master.client.internal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;

/**
 * This class implements the bar panel.
 */
public class MeterPanel extends AbsolutePanel implements HasClickHandlers {
		/**
		 * Attaches the handler as a browser click listener on this panel's element; the returned
		 * registration removes it.
		 */
		public HandlerRegistration addClickHandler(ClickHandler handler) {
			return addDomHandler(handler, ClickEvent.getType());
		}
}
