/*
 * Label styled only with the neuro-label style.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.user.client.ui.Label;

public class NeuroLabel extends Label {

	public NeuroLabel(String lbl) {
		super(lbl);
		setStylePrimaryName("neuro-label");
	}

}
