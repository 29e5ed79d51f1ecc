/*
 * Builds a panel, first styled "wizard-hidden", that shows a capture icon with a step message and
 * routes mouse-up events to a WizardClickHandler. setWizardStep replaces the children with the
 * same icon and the step-one text; it does not change the style name.
 */
package com.dalvelia.web.app.capture.client.internal.panel;

import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.capture.client.Capture;
import com.dalvelia.web.app.capture.client.internal.cap.WizardClickHandler;

public class WizardPanel extends AbsolutePanel {

	public WizardPanel() {
		setStylePrimaryName("wizard-hidden");

		Image wizardImg = new Image("btnCaptureMovie.png");
		wizardImg.setStylePrimaryName("wizard-icon");
		wizardImg.setTitle(Capture.Msg.Add_key_frame());

		Label wizardTxt = new Label(Capture.Msg.WizardStep0());
		wizardTxt.setStylePrimaryName("wizard-text");

		add(wizardImg, -1, -1);
		add(wizardTxt, -1, -1);

		// Registered on the panel itself, not on its children, so the handler survives the clear()
		// in setWizardStep.
		addDomHandler(new WizardClickHandler(), MouseUpEvent.getType());
	}

	public void setWizardStep(int step) {
		// Removing the old icon and label first keeps the panel at exactly two children; without
		// it each call would append another pair.
		clear();
		
		Image wizardImg = new Image("btnCaptureMovie.png");
		wizardImg.setStylePrimaryName("wizard-icon");
		wizardImg.setTitle(Capture.Msg.Add_key_frame());

		Label wizardTxt = new Label(Capture.Msg.WizardStep1());
		wizardTxt.setStylePrimaryName("wizard-text");

		add(wizardImg, -1, -1);
		add(wizardTxt, -1, -1);		
	}
}
