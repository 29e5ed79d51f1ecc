package com.dalvelia.web.usecases.client.internal.baby;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

/**
 * Base for a Popup Window widget - provides event handlers. 
 *
 */
public class InfoPopup extends PopupPanel {
	protected Label close;
	protected AbsolutePanel cont;

	public InfoPopup() {
		this(true);
	}

	public InfoPopup(boolean greyed) {
		// Auto-hide is off, so only the close label or code can close the popup. The second
		// argument makes it modal.
		super(false,true); // we close it ourselves
		setGlassEnabled(greyed); // should the background screen be darkened?
		cont = new AbsolutePanel();
		setWidget(cont);
	}

	/**
	 * Subclasses call this when they want a close control. It is not added by default.
	 */
	protected void addCloseBtn() {
		close = new Label();
		close.setStylePrimaryName("popup-close");
		close.addClickHandler(new CloseClick());
		cont.add(close);
	}

	protected void onClose() {
		// hook for subclasses
	}

	public class CloseClick implements ClickHandler {
		@Override
		public void onClick(ClickEvent event) {
			InfoPopup.this.hide();
			// onClose runs after hide, so subclasses see the popup already hidden.
			onClose();
		}
	}


}
