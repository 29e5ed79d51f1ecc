/*
 * Labelled button styled as a channel header through the neuro-channelheader style.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.user.client.ui.Button;

public class NeuroChannelHeader extends Button {

	public NeuroChannelHeader(String lbl) {
		super(lbl);
		setStylePrimaryName("gwt-Button neuro-channelheader");
	}

	
}
