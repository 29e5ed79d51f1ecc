package com.dalvelia.web.app.uploader.client.wizard.steps;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.TextBox;

/**
 * Displays a code in an not changeable text field
 *
 */
public class CodeDisplay extends TextBox implements ICodeSource {
	/**
	 * Popup to be closed if code was not changeable and the user hit return
	 */
	PopupPanel popup;
	/**
	 * CSS style for uploader label
	 */
	protected String style = null;
	/**
	 * Constructor
	 */
	public CodeDisplay() {
		this("uploader-uidlabel-hidden");
		// The one-argument constructor has already run, so this reassignment marks the field as
		// still hidden and lets setCode switch the style on the first non-empty code.
		style = "uploader-uidlabel-hidden";
	}
	/**
	 * Constructor
	 * @param style CSS style for uploader label
	 */
	public CodeDisplay(String style) {
		// Read-only so the code can be shown and selected but not edited; getCode returns exactly
		// what setCode put in.
		this.setReadOnly(true);
		setStylePrimaryName(style);
	}
	/**
	 * @see ICodeSource#getCode
	 */
	public String getCode() {
		return getText();
	}
	/**
	 * Sets a popup to be closed if code was not changeable and the user hit return
	 */
	public void setPopup(PopupPanel popup) {
		this.popup = popup;
		// Each call adds another handler and never removes earlier ones, so calling this twice
		// makes Enter hide both popups.
		this.addKeyUpHandler(new ChooseCloseOnEnter(popup));
	}
	/**
	 * @see ICodeSource#setCode
	 */
	public void setCode(String code) {
		// Only the hidden style is swapped, and only once, so a caller-supplied style passed to
		// the constructor is never overwritten; null or empty codes leave the label hidden.
		if(code != null && !code.isEmpty() && style != null && "uploader-uidlabel-hidden".equals(style)) {
			// make the label visible once a code is shown
			style = "uploader-uidlabel";
			setStylePrimaryName("uploader-uidlabel");
		}
		setText(code);
	}
	/**
	 * Hide popup
	 */
	protected class ChooseCloseOnEnter implements KeyUpHandler {
		/**
		 * Popup to be closed if code was not changeable and the user hit return
		 */
		protected PopupPanel popup;
		/**
		 * Constructor
		 * @param popup Popup to be closed if code was not changeable and the user hit return
		 */
		public ChooseCloseOnEnter(PopupPanel popup) {
			this.popup = popup;
		}
		/**
		 * Reacts on key up and hides popup if return was hit
		 */
		@Override
		public void onKeyUp(KeyUpEvent event) {
			if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
				// The popup given at registration time is used, not the field, so a later setPopup
				// does not redirect existing handlers; a null popup fails here on Enter.
				popup.hide();
			}
		}
	}
	/**
	 * Listens to KeyUp events
	 */
	public HandlerRegistration addKeyUpHandler(KeyUpHandler handler) {
	    // TextBox has no direct key-up registration here, so the handler is bound as a DOM handler
	    // on the field's element.
	    return addDomHandler(handler, KeyUpEvent.getType());
	}
}
