/*
 * Button that carries the neuro-button style in addition to gwt-Button; both constructors set the
 * same primary style, with or without a label.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.user.client.ui.Button;

/**
 * Used as style for neurology connected Buttons.
 *
 */
public class NeuroButton extends Button {

	public NeuroButton() {
		setStylePrimaryName("gwt-Button neuro-button");
	}	
	
	public NeuroButton(String lbl) {
		super(lbl);
		setStylePrimaryName("gwt-Button neuro-button");
	}

	
}
