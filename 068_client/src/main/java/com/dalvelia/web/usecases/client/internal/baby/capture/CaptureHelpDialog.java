/*
 * Popup with the localized capture help text from Baby.Msg, styled as capture-info, plus a close
 * button; a new one is made and centered for each help click.
 */
package com.dalvelia.web.usecases.client.internal.baby.capture;

import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.usecases.client.Baby;
import com.dalvelia.web.usecases.client.internal.baby.InfoPopup;

public class CaptureHelpDialog extends InfoPopup {

    // Constructor
    public CaptureHelpDialog() {
        // Info container
        cont.setStylePrimaryName("capture-info");
        // Content
        Label help = new Label(Baby.Msg.CaptureHelp());
        help.setStylePrimaryName("display-info-text");
        cont.add(help);
        // Close icon
        addCloseBtn();
    }

}
