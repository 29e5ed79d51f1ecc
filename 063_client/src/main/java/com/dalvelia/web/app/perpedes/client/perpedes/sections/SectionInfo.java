package com.dalvelia.web.app.perpedes.client.perpedes.sections;

import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.perpedes.client.trigger.IChangeHandler;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionStart;

/**
 * A Section which shows some informative text about the actual state or patient/session.
 */

public class SectionInfo extends Section implements IChangeHandler {
	protected Label lbl = new Label();
	
	public SectionInfo(String style) {
		super(style);

		add(lbl);
		TriggerSessionStart.getInstance().addChangeHandler(this);
	}
	
	/**
	 * On change of the patient, e.g. selecting a patient from the list in the other section
	 */
	@Override
	public void onChange(Patient pat) {
		// A null selected id clears the text; an empty id is valid only for NoPat and NewPat, and
		// a non-empty id only for worklist or archive patients.
		String selId = TriggerSessionStart.getInstance().getSelectedId();
		Patient.Type selTy = (pat != null) ? pat.getType() : null;
		
		if (selId == null)
			lbl.setText("");
		else if (selId.isEmpty() && (selTy == null))
			lbl.setText("invalid");
		else if (selId.isEmpty() && (selTy == Patient.Type.NoPat))
			lbl.setText("No patient");
		else if (selId.isEmpty() && (selTy == Patient.Type.NewPat))
			lbl.setText("New patient");
		else if (!selId.isEmpty() && (selTy == Patient.Type.WorklistPat))
			lbl.setText("New patient from worklist");
		else if (!selId.isEmpty() && (selTy == Patient.Type.ArchivePat))
			lbl.setText("Existing patient");
		else
			lbl.setText("Unknown");
	}
}
