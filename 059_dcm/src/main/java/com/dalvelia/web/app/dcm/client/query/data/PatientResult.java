/*
 * Holds the result list for one session and drives it through a request. A pending placeholder
 * appears when the request is sent; a successful response shows one sorted, alternately styled
 * PatientLine per patient group, and any other response shows an error text. Clicking a patient
 * line replaces the list with that patient's sorted studies and creates one MultiLoad shared by
 * those studies and the header. It then hands a Patient header to the uplink. As toggle callback
 * it shows or hides the list, and as multi handler it forwards collect to listed widgets.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.dcm.client.query.HashParams;
import com.dalvelia.web.app.dcm.client.query.IUplink;
import com.dalvelia.web.app.dcm.client.query.login.Login;
import com.dalvelia.web.app.dcm.client.query.qido.QidoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Patient result view / controller
 */
public class PatientResult
	extends SimplePanel
	implements
		RequestAndPendingCallback,
		IToggleCallback,
		IMultiHandler
{

	/**
	 * One container reused for the pending line, patient lines, studies and errors; each response
	 * branch clears it first.
	 */
	protected VerticalPanel list = new VerticalPanel();
	protected String sId;
	protected IUplink up;
	/**
	 * Tracks which visibility style the list has, for toggle.
	 */
	protected boolean visible = true;
	protected boolean initial;

	public PatientResult(String sId,boolean initial,IUplink up) {
		setStylePrimaryName("query-result");
		if (HashParams.isRestrictedContext() && HashParams.isAutoQuery()) {
			// shape bar
			addStyleName("query-bar");
		}
		add(list);
		list.setStylePrimaryName("query-sty-l-visible");
		list.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		this.sId = sId;
		this.up = up;
		this.initial = initial;
	}

	public class PatientSelected implements ClickHandler {
		protected PatientLine pat;
		public PatientSelected(PatientLine pat) {
			this.pat = pat;
		}
		public void onClick(ClickEvent event) {
			if (HashParams.isRestrictedContext() && HashParams.isAutoQuery()) {
				// no bar shape
				removeStyleName("query-bar");
			}
			list.clear(); // cut off old result
			// One MultiLoad per opened patient is given to each Study and to the header, so all of
			// them share one armed state and one window-id base.
			MultiLoad multi = new MultiLoad(sId,PatientResult.this);
			
			List<JSONObject> stys = pat.getStudies();
			List<Study> sorted = new ArrayList<Study>(stys.size());
			for (int i = 0; i < stys.size(); i++) {
				sorted.add(new Study(sId,stys.get(i),multi));
			}
			
			// sort
			Collections.sort(sorted);
			
			for (int i = 0; i < sorted.size(); i++) {
				list.add(sorted.get(i));
			}
			// The Patient header goes up through the uplink, not into this list, so the list holds
			// only studies.
			up.newQuery(new Patient(sId,pat.patId,stys,PatientResult.this,multi));
		}
	}


	@Override
	public void onRequestSent() {
		list.clear();
		// The pending image replaces whatever was shown.
		list.add(new PendingLine());
	}

	@Override
	public void onResponseReceived(Request request,Response response) {
		if (response.getStatusCode() == 200) {
			list.clear();
			// Studies are grouped by key, and each key becomes the patient id of its row.
			JSONArray stys = JSONConverter.convertArray(response.getText());
			Map<String,List<JSONObject>> pats = QidoUtils.groupStudies(stys);
			List<PatientLine> sorted = new ArrayList<PatientLine>(pats.size());
			Iterator<Map.Entry<String,List<JSONObject>>> itr = pats.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String,List<JSONObject>> pat = itr.next();
				PatientLine pt = new PatientLine(sId,pat.getKey(),pat.getValue());
				sorted.add(pt);
			}
			// sort
			Collections.sort(sorted);
			// Auto-open needs exactly one patient and the hash parameter, so two patients never
			// auto-open. The click is simulated with a null event, which the handler does not
			// read.
			boolean autoOpen = (pats.size() == 1 && HashParams.isAutoOpen());
			boolean even = true;
			for (int i = 0; i < sorted.size(); i++) {
				PatientLine pt = sorted.get(i);
				// Rows alternate starting with even: the first is -even, the second -odd.
				pt.setStyle(even ? "-even" : "-odd");
				list.add(sorted.get(i));
				PatientSelected pSel = new PatientSelected(pt);
				pt.addClickHandler(pSel);
				if (autoOpen) pSel.onClick(null);
				even = !even;
			}
		} else if (response.getStatusCode() == 403 || response.getStatusCode() == 401) {
			list.clear(); // cut off
			list.add(new Label("Access forbidden"));
			// Both 401 and 403 start a login, with this as the callback.
			Login.login(this);
		} else if (response.getStatusCode() == 0) {
			list.clear(); // cut off
			// Status 0 means no HTTP response reached the browser.
			list.add(new ErrorLine("Connection to server lost."));
		} else {
			list.clear(); // cut off
			list.add(new ErrorLine(response.getStatusText() + " " + response.getText()));
		}
	}

	@Override
	public void onError(Request request,Throwable exception) {
		// Transport failures only raise an alert, and the list is left as it was.
		Window.alert("ERROR");
	}

	@Override
	public void toggle() {
		if (visible) {
			visible = false;
			list.setStylePrimaryName("query-sty-l-hidden");
		} else {
			visible = true;
			list.setStylePrimaryName("query-sty-l-visible");
		}
	}

	@Override
	public void collect(MultiInfo mul) {
		// Only direct children are visited. Those implementing IMultiHandler receive the same
		// MultiInfo, and others, such as pending or error lines, are skipped.
		int wc = list.getWidgetCount();
		for (int i = 0; i < wc; i++) {
			Widget wig = list.getWidget(i);
			if (wig instanceof IMultiHandler) {
				((IMultiHandler)wig).collect(mul);
			}
		}
	}

}
