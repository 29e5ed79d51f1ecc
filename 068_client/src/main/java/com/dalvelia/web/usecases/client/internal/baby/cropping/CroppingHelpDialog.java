/*
 * Popup that shows one fixed help label in the inherited container, styled for the cropping page,
 * and then adds the inherited close button.
 */
package com.dalvelia.web.usecases.client.internal.baby.cropping;

import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.usecases.client.internal.baby.InfoPopup;

/**
 * The CroppingHelpDialog class
 *
 */
public class CroppingHelpDialog extends InfoPopup {
	/**
	 * Creates a new CroppingHelpDialog object.
	 * */
	public CroppingHelpDialog() {
		cont.setStylePrimaryName("cropping-info");
		
		Label help = new Label("Hier kommt ebenfalls ein Hilfstext rein^^");
		help.setStylePrimaryName("display-info-text");
		
		cont.add(help);
		
		addCloseBtn();
	}
}
