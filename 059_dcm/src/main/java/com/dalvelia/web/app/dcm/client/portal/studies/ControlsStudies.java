/*
 * Control bar for the study view, with a back button on the left that returns to the patient list
 * and a centre area showing the selected patient's details. update replaces the centre content
 * each time a patient is shown.
 */
package com.dalvelia.web.app.dcm.client.portal.studies;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.app.dcm.client.Portal;
import com.dalvelia.web.app.dcm.client.portal.ControlsUtils;
import com.dalvelia.web.app.dcm.client.portal.QueryPortal;
import com.dalvelia.web.lib.portal.client.model.Patient;
import com.dalvelia.web.lib.portal.client.ui.Controls;
import com.dalvelia.web.lib.portal.client.ui.FlexButton;
import com.dalvelia.web.lib.portal.client.ui.IControlHandler;

public class ControlsStudies extends Controls implements ChangeHandler {

	protected FlexButton backToPatients;
	
	public ControlsStudies(IControlHandler target, QueryModelSeries model) {
		
		super(target);
		
		ClickHandler goBack = new BackToPatients();
		backToPatients = new FlexButton(FlexButton.Type.Commit, true, Portal.Msg.BackPatient(), goBack);
		backToPatients.setStylePrimaryName("controls-back");
		leftPan.add(backToPatients);
	}
	
	/**
	 * The centre is cleared first, so a null patient leaves it empty; otherwise a new panel is
	 * filled with the patient's fields by ControlsUtils.
	 */
	public void update(Patient pat) {
		
		cntrPan.clear();
		
		if(pat == null) return;
		
		FlowPanel cont = new FlowPanel();
		cont.setStylePrimaryName("controls-dmgr");
		cntrPan.add(cont);
		
		ControlsUtils.fillPatient(cont, pat);
	}
	
	public void onChange(ChangeEvent event) {
	}
	
	/**
	 * Switches the portal back to the patient list.
	 */
	protected class BackToPatients implements ClickHandler {

		public void onClick(ClickEvent event) {

			QueryPortal.getInstance().switchToPat();
		}
	}
}
