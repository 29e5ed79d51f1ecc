/*
 * Static title panel showing the notify title message in its own style, with no handlers or state.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.upload;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;

public class OptionNotifyCode extends AbsolutePanel {

	public OptionNotifyCode() {
		this.setStylePrimaryName("option-notify-title");
		
		HTML info = new HTML(Wizard.Msg.notifyTitle());
		info.setStylePrimaryName("option-font-notify-title");
		this.add(info, 0, 0);
	}
}
