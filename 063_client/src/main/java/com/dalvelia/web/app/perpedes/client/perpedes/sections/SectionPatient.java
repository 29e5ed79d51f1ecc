/*
 * Shows the selected patient's demographics in five read-only text boxes. The constructor builds
 * them through addField and registers the section with the session-start trigger, whose responses
 * drive handleResponse. A success fills the boxes from the response, any other status blanks them
 * all, and transport errors leave them as they are.
 */
package com.dalvelia.web.app.perpedes.client.perpedes.sections;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionStart;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

public class SectionPatient extends Section implements IResponseHandler {

	protected TextBox familyName;
	protected TextBox firstName;
	protected TextBox patientSex;
	protected TextBox birthDate;
	protected TextBox patientId;

	public SectionPatient(String style) {
		super(style);
		addStyleName("demographics");
		FlowPanel list = new FlowPanel();
		add(list);
		familyName = addField(list, "dmgr-entry", PerpedesApp.Msg.FamilyName(), false);
		firstName = addField(list, "dmgr-entry", PerpedesApp.Msg.FirstName(), false);
		patientSex = addField(list, "dmgr-entry", PerpedesApp.Msg.PatientSex(), false);
		birthDate = addField(list, "dmgr-entry", PerpedesApp.Msg.Birthdate(), false);
		patientId = addField(list, "dmgr-entry", PerpedesApp.Msg.PatientId(), false);

		TriggerSessionStart.getInstance().addHandler(this);
	}

	/**
	 * Builds a styled panel holding a label and a text box, appends it to cont and returns the box
	 * for later setText calls; every caller here passes false for editable, so the boxes are
	 * display-only.
	 */
	protected TextBox addField(FlowPanel cont, String style, String lblText, boolean editable) {
		FlowPanel pan = new FlowPanel();
		pan.setStylePrimaryName(style);
		Label lblWig = new Label(lblText);
		lblWig.setStylePrimaryName("dmgr-lbl");
		pan.add(lblWig);
		TextBox boxWig = new TextBox();
		boxWig.setStylePrimaryName("dmgr-edit");
		boxWig.setEnabled(editable);
		pan.add(boxWig);
		cont.add(pan);
		return boxWig;
	}

	@Override
	public void handleResponse(JSONObject resp) {
		String status = resp.get("s").isString().stringValue();
		// Any status other than "success" blanks all five boxes so that a previous patient's data
		// does not remain on screen.
		if (!"success".equals(status)) {
			familyName.setText("");
			firstName.setText("");
			patientSex.setText("");
			birthDate.setText("");
			patientId.setText("");
			return;
		}
		// The patient sits at c.pat; one name value is split into family and first name, and the
		// birth date passes through fromDcmDate before display.
		JSONObject content = resp.get("c").isObject();
		JSONObject pat = content.get("pat").isObject();
		String name = TagFormat.getString(pat, "00100010");
		String id = TagFormat.getString(pat, "00100020");
		String bDate = TagFormat.getDate(pat, "00100030");
		String sex = TagFormat.getString(pat, "00100040");
		bDate = TagFormat.fromDcmDate(bDate);

		familyName.setText(TagFormat.getFamilyNamePN(name));
		firstName.setText(TagFormat.getFirstNamePN(name));
		patientSex.setText(sex);
		birthDate.setText(bDate);
		patientId.setText(id);
	}

	@Override
	public void handleError(int status, String reason, RequestInfo reqInfo) {
		// nothing to do
	}
}
