/*
 * Single shared portal that swaps query pages inside one display panel. init must run once before
 * any switch. It applies URL query parameters to the patient query, may start that query at once,
 * attaches the portal to the "portal-content" element, and opens the studies page in a restricted
 * context or the patients page otherwise. The switchToPat, switchToSty and switchToFra methods
 * show one of three fixed page instances and pass it its data.
 */
package com.dalvelia.web.app.dcm.client.portal;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.dcm.client.portal.error.EntryError;
import com.dalvelia.web.app.dcm.client.portal.instances.QueryFrames;
import com.dalvelia.web.app.dcm.client.portal.patients.QueryPatients;
import com.dalvelia.web.app.dcm.client.portal.studies.QueryStudies;
import com.dalvelia.web.app.dcm.client.query.HashParams;
import com.dalvelia.web.app.dcm.client.query.login.Login;
import com.dalvelia.web.lib.portal.client.model.Patient;
import com.dalvelia.web.lib.portal.client.model.Series;
import com.dalvelia.web.lib.portal.client.model.Study;

import java.util.Map;

public class QueryPortal extends FlowPanel {
	
	/**
	 * Created at class load; the constructor registers it with Login as a UI hook.
	 */
	static protected final QueryPortal instance = new QueryPortal();
	public static final QueryPortal getInstance() {
		return instance;
	}
	
	protected SimplePanel display;
	
	protected QueryPatients qryPat = new QueryPatients();
	protected QueryStudies qrySty = new QueryStudies();
	protected QueryFrames qryFra = new QueryFrames();
	
	public QueryPortal() {
		Login.addUIHook(this);
	}
	
	public void init() {
		Patient autoPat = null;
		// parse query parameters
		Map<String, String> queryParams = HashParams.getQueryParams();
		if (queryParams != null) {
			qryPat.applyQueryParams(queryParams);
			// The patient query runs right away when the parameters ask for an automatic query or
			// open, or for a restricted context.
			if (HashParams.isAutoQuery() || HashParams.isAutoOpen() || HashParams.isRestrictedContext()) {
				qryPat.triggerRequest();
			}
		}
		
		display = new SimplePanel();
		display.setStylePrimaryName("portal-display");
		add(display);
		
		RootPanel.get("portal-content").add(this);
		
		if (HashParams.isRestrictedContext()) {
			switchToSty(autoPat);
		} else {
			switchToPat();
		}
	}
	
	protected QueryPage curr = null;
	
	public void switchToPat() {
		switchTo(qryPat);
	}
	
	public void switchToSty(Patient pat) {
		switchTo(qrySty);
		qrySty.update(pat);
	}
	
	public void switchToSty(EntryError<?> err) {
		switchTo(qrySty);
		qrySty.setError(err);
	}
	
	public void switchToFra(Patient pat, Study sty, Series ser) {
		switchTo(qryFra);
		qryFra.update(pat, sty, ser);
	}
	
	/**
	 * The display is a SimplePanel, which holds one widget, so the current page is hidden and
	 * removed before the new one is added. show runs after the page is attached.
	 */
	public void switchTo(QueryPage pg) {
		if (curr != null) {
			curr.hide();
			display.remove(curr);
		}
		
		display.add(pg);
		curr = pg;
		curr.show();
	}
	
}
