/*
 * Popup showing one localized help text for the display page in the inherited container, followed
 * by the inherited close button.
 */
package com.dalvelia.web.usecases.client.internal.baby.display;

import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.usecases.client.Baby;
import com.dalvelia.web.usecases.client.internal.baby.InfoPopup;

public class DisplayHelpDialog extends InfoPopup {

	public DisplayHelpDialog() {
		cont.setStylePrimaryName("display-info");
		
		Label help = new Label(Baby.Msg.dispHelp1());
		help.setStylePrimaryName("display-info-text");
		
		cont.add(help);
		
		addCloseBtn();
	}
}
