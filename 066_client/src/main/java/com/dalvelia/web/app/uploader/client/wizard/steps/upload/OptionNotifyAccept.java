/*
 * Notification panel showing the accept message. A click anywhere on it hides the popup given at
 * construction.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.upload;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;

public class OptionNotifyAccept extends AbsolutePanel implements HasClickHandlers {

	/**
	 * Keeps the popup reference so the click handler can hide it later.
	 */
	protected class ChooseClose implements ClickHandler {

		protected PopupPanel popup;

		public ChooseClose(PopupPanel popup) {
			this.popup = popup;
		}

		@Override
		public void onClick(ClickEvent event) {
			popup.hide();
		}
	}

	public OptionNotifyAccept(PopupPanel popup) {
		this.setStylePrimaryName("option-notify");

		HTML info = new HTML(Wizard.Msg.notifyAccept());
		info.setStylePrimaryName("option-font-notify");
		this.add(info, 0, 0);

		this.addClickHandler(new ChooseClose(popup));
	}

	public HandlerRegistration addClickHandler(ClickHandler handler) {
		// addDomHandler sinks the browser click on this panel, so clicks on the text inside bubble
		// up and reach ChooseClose.
		return this.addDomHandler(handler, ClickEvent.getType());
	}
}
