/*
 * Shows the patients matched by a study-level QIDO query built from the filter controls.
 * triggerRequest disables the controls, puts a busy indicator over the list panel and sends the
 * request. PatientsCallback then re-enables the controls, removes the indicator, and either fills
 * the panel or shows an error entry, depending on the HTTP status. Studies in a successful
 * response are grouped per patient, each group becomes one Patient holding all its studies, and
 * the patients are sorted by name before one entry each is added. show and hide keep the list's
 * scroll position across page switches.
 */
package com.dalvelia.web.app.dcm.client.portal.patients;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.app.dcm.client.portal.QueryPage;
import com.dalvelia.web.app.dcm.client.portal.QueryPortal;
import com.dalvelia.web.app.dcm.client.portal.error.EntryError;
import com.dalvelia.web.app.dcm.client.query.HashParams;
import com.dalvelia.web.app.dcm.client.query.data.JSONConverter;
import com.dalvelia.web.app.dcm.client.query.login.Login;
import com.dalvelia.web.app.dcm.client.query.qido.QidoRequest;
import com.dalvelia.web.app.dcm.client.query.qido.QidoUtils;
import com.dalvelia.web.lib.portal.client.model.Patient;
import com.dalvelia.web.lib.portal.client.model.PatientSortName;
import com.dalvelia.web.lib.portal.client.model.Study;
import com.dalvelia.web.lib.portal.client.ui.BusyDisplay;
import com.dalvelia.web.lib.portal.client.ui.IControlHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryPatients extends QueryPage implements IControlHandler {

	/**
	 * Shared with the filter controls: the controls edit it, and triggerRequest reads its validity
	 * and query parameters.
	 */
	protected QueryModelStudy model = new QueryModelStudy();
	protected ControlsPatients filter;
	
	protected FlowPanel patients = new FlowPanel();
	
	public QueryPatients() {
		
		setStylePrimaryName("qry-main");
		
		filter = new ControlsPatients(this, model);
		add(filter);
		
		patients.setStylePrimaryName("qry-entries");
		add(patients);
	}
	
	public void applyQueryParams(Map<String, String> queryParams) {

		filter.applyQueryParams(queryParams);
	}

	public void refresh() {
	}

	/**
	 * Indicator for the request in flight, or null when there is none; both callback methods
	 * cancel it and reset it to null.
	 */
	protected BusyDisplay queryInProgress = null;
	
	/**
	 * Does nothing when the model is invalid; otherwise the controls are switched off here and
	 * only switched back on by one of the callback methods.
	 */
	public void triggerRequest() {

		if (model.isValid()) {
			
			filter.setQueryEnabled(false);

			queryInProgress = new BusyDisplay(patients, BusyDisplay.Icon.Grey, "qry-busy");

			QidoRequest.requestStyLvl(model.getQueryParams(), new PatientsCallback());

		}
	}
	
	protected class PatientsCallback implements RequestCallback {
		
		public void onResponseReceived(Request request, Response response) {

			// Done before the status is checked, so every outcome leaves the controls enabled and
			// no indicator showing.
			filter.setQueryEnabled(true);
			if(queryInProgress != null) {
				
				queryInProgress.cancel();
			}
			queryInProgress = null;
			
			if(response.getStatusCode() == 200) {

				patients.clear();
				
				JSONArray stys = JSONConverter.convertArray(response.getText());
				// Each map entry is treated as one patient, with its list holding that patient's
				// study JSON objects.
				Map<String, List<JSONObject>> pats = QidoUtils.groupStudies(stys);

				List<Patient> sorted = new ArrayList<Patient>(pats.size());
				Iterator<Map.Entry<String, List<JSONObject>>> itr = pats.entrySet().iterator();
				while(itr.hasNext()) {
					
					Map.Entry<String, List<JSONObject>> pat = itr.next();
					
					List<JSONObject> sts = pat.getValue();
					// The patient's own fields come from the first study of the group; every study
					// in the group, the first included, is then added to it.
					Patient pt = new Patient(sts.get(0));
					for(int i = 0 ; i < sts.size(); i++) {

						pt.addStudy(new Study(sts.get(i)));;
					}
					
					sorted.add(pt);
				}
				Collections.sort(sorted, new PatientSortName(true));

				for(int i = 0 ; i < sorted.size(); i++) {
					
					patients.add(new EntryPatient<>(sorted.get(i)));
				}
				
				// Example: one patient found switches straight to its study view and returns,
				// leaving the list filled; zero or three found replaces the list with an error,
				// which in restricted context goes to the study view instead.
				if(HashParams.isAutoOpen() || HashParams.isRestrictedContext()) {

					if(sorted.size() == 1) {
						
						QueryPortal.getInstance().switchToSty(sorted.get(0));
						return;
					}

					patients.clear();
					
					EntryError<?> err;
					if(sorted.isEmpty()) {
						err = new EntryError<>("Patient not found.", "");
					}
					else {
						err = new EntryError<>("Multiple patients found.", "");
					}

					if (HashParams.isRestrictedContext()) {

						QueryPortal.getInstance().switchToSty(err);
					}
					else {

						patients.add(err);
					}
				}
			}
			else if(response.getStatusCode() == 403 || response.getStatusCode() == 401)  {
				
				patients.clear();
				patients.add(new EntryError<>("Access forbidden.", ""));
				
				Login.login(this);
			}
			else if(response.getStatusCode() == 204) {

				patients.clear();
			}
			else if(response.getStatusCode() == 0) {
				
				patients.clear();
				patients.add(new EntryError<>("Connection to server lost.", ""));
			}
			else {
				
				// Any other status shows the status text with the response body as detail.
				patients.clear();
				patients.add(new EntryError<>(response.getStatusText(), response.getText()));
			}
		}
		/**
		 * Transport failure: the same cleanup as for a response, then the exception text is shown.
		 */
		public void onError(Request request, Throwable exception) {

			filter.setQueryEnabled(true);
			if(queryInProgress != null) {
				
				queryInProgress.cancel();
			}
			queryInProgress = null;

			patients.clear();
			patients.add(new EntryError<>(exception.toString(), ""));
		}
	}
	
	/**
	 * Scroll offset saved by hide; 0 means there is nothing to restore.
	 */
	protected int storedScroll = 0;
	
	public void show() {

		// The offset is reset after it is applied, so a later show without a hide in between does
		// not jump back to it.
		if (storedScroll != 0) {
			
			patients.getElement().setScrollTop(storedScroll);
			storedScroll = 0;
		}
	}
	public void hide() {

		storedScroll = patients.getElement().getScrollTop();
	}
}
