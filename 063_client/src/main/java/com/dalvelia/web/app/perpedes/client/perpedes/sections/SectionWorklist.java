/*
 * Lists the worklist patients and highlights the selected one. As a handler of the
 * worklist-refresh trigger, it rebuilds the list from each response, adding one Patient per entry
 * plus a final no-demographics entry. As a change handler of the session-start trigger, it
 * restyles every entry whenever the selection changes. The patients list mirrors the widgets in
 * the panel and is what onChange walks.
 */
package com.dalvelia.web.app.perpedes.client.perpedes.sections;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.trigger.IChangeHandler;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionStart;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerWorklistRefresh;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

import java.util.ArrayList;
import java.util.List;

public class SectionWorklist extends Section implements IResponseHandler, IChangeHandler {

	protected FlowPanel list;
	protected List<Patient> patients;
	/**
	 * Only ever true in this class, so fillPatients ends every rebuilt list with the
	 * no-demographics entry.
	 */
	protected boolean hasNoDemogr = true;

	public SectionWorklist(String style) {
		super(style);
		addStyleName("pat-list");

		TriggerWorklistRefresh.getInstance().addHandler(this);
		TriggerSessionStart.getInstance().addChangeHandler(this);

		list = new FlowPanel();
		add(list);
	}

	@Override
	public void handleResponse(JSONObject resp) {
		// The panel is cleared for every response, so a non-success status leaves it empty while
		// patients still holds the previous entries.
		list.clear();
		JSONValue statVal = resp.get("s"); 
		String statStr = statVal.isString().stringValue(); 
		if ("success".equals(statStr)) {
			fillPatients(resp.get("c").isArray());
		}
	}

	@Override
	public void handleError(int status, String reason, RequestInfo reqInfo) {
	}

	protected void fillPatients(JSONArray pats) {
		patients = new ArrayList<Patient>();
		for (int i = 0; i < pats.size(); i++) {
			JSONObject pat = pats.get(i).isObject();
			String name = TagFormat.getString(pat, "00100010");
			String id = TagFormat.getString(pat, "00100020");
			String bDate = TagFormat.getDate(pat, "00100030");
			String sex = TagFormat.getString(pat, "00100040");
			String desc = TagFormat.getString(pat, "00400007");
			bDate = TagFormat.fromDcmDate(bDate);

			Patient p = new Patient(Patient.Type.WorklistPat, pat, id, name, sex, bDate, desc, null);
			list.add(p);
			patients.add(p);
		}
		if (hasNoDemogr) {
			Patient p = new Patient(Patient.Type.NoPat, PerpedesApp.Msg.NoDemographics());
			list.add(p);
			patients.add(p);
		}
	}

	@Override
	public void onChange(Patient pat) {
		String id = TriggerSessionStart.getInstance().getSelectedId();
		Patient.Type ty = TriggerSessionStart.getInstance().getSelectedType();
		// A selection of type NewPat is never highlighted; otherwise the entry whose id matches
		// gets "patient-selected" and all others get "patient".
		boolean notNew = ty != Patient.Type.NewPat;

		// patients stays null until the first successful refresh, so selection changes before that
		// do nothing.
		if (patients == null) {
			return;
		}
		for (int i = 0; i < patients.size(); i++) {
			Patient patient = patients.get(i);
			if (patient.getId().equals(id) && notNew) {
				patient.setStylePrimaryName("patient-selected");
			} else {
				patient.setStylePrimaryName("patient");
			}
		}
	}
}
