/*
 * Study view for one patient, made of a control bar (left out in restricted context) and a
 * scrollable list of study entries sorted by date. update rebuilds the list and enrols its entries
 * with a TreeFiller, which a scroll handler on the same panel drives. show begins the filler and
 * restores the scroll position; hide saves it, clears the list and ends the filler, so content
 * returns only through a later update. The saved offset is applied once entries exist, by
 * whichever of show or update sees them first.
 */
package com.dalvelia.web.app.dcm.client.portal.studies;

import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.app.dcm.client.portal.QueryPage;
import com.dalvelia.web.app.dcm.client.portal.TreeFiller;
import com.dalvelia.web.app.dcm.client.portal.TreeFillerScrollHandler;
import com.dalvelia.web.app.dcm.client.portal.error.EntryError;
import com.dalvelia.web.app.dcm.client.query.HashParams;
import com.dalvelia.web.lib.portal.client.model.Patient;
import com.dalvelia.web.lib.portal.client.model.Study;
import com.dalvelia.web.lib.portal.client.model.StudySortDate;
import com.dalvelia.web.lib.portal.client.ui.IControlHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueryStudies extends QueryPage implements IControlHandler {

	protected QueryModelSeries model = new QueryModelSeries();

	/**
	 * Field initialisers run in order, so model is already set when the controls are built here.
	 */
	protected ControlsStudies filter      = new ControlsStudies(this, model);
	protected FlowPanel       studies     = new FlowPanel();
	protected TreeFiller      filler;

	public QueryStudies() {
		
		setStylePrimaryName("qry-main");
		
		if(HashParams.isRestrictedContext()) {
			
			studies.setStylePrimaryName("qry-entries-restricted");
			add(studies);
		}
		else {
			
			add(filter);
			studies.setStylePrimaryName("qry-entries");
			add(studies);
		}

		filler = new TreeFiller(studies);
		studies.addDomHandler(new TreeFillerScrollHandler(filler, studies), ScrollEvent.getType());
	}
	
	public void update(Patient pat) {

		// Cleared before the null check, so a null patient leaves an empty list and empty
		// controls.
		studies.clear();
		
		filter.update(pat);
		
		if(pat == null) return;
		
		List<Study> stysRaw = pat.getStudies();
		if(stysRaw != null) {

			List<Study> stysSorted = new ArrayList<Study>(stysRaw);
			Collections.sort(stysSorted, new StudySortDate(false));

			List<EntryStudy<?>> stysUi = new ArrayList<EntryStudy<?>>(stysSorted.size());

			for(int i = 0; i < stysSorted.size(); i++) {

				EntryStudy<?> e = new EntryStudy<>(pat, stysSorted.get(i), filler);

			    studies.add(e);
			    stysUi.add(e);
			}

			// All entries of the patient are enrolled in one call.
			filler.enroleStudies(stysUi);
		}
		
		// Example: hide saved 240 and show found no widgets, so it kept 240; this update then
		// applies 240 and resets it to 0.
		if (storedScroll != 0 && studies.getWidgetCount() > 0) {
	
			studies.getElement().setScrollTop(storedScroll);
			storedScroll = 0;
		}
	}
	
	/**
	 * Replaces the whole list with the single error entry.
	 */
	public void setError(EntryError<?> err) {

		studies.clear();
		
		studies.add(err);
	}

	public void refresh() {
	}
	
	public void triggerRequest() {
	}
	
	protected int storedScroll = 0;

	public void show() {

		filler.begin();
		
		if (storedScroll != 0 && studies.getWidgetCount() > 0) {
	
			studies.getElement().setScrollTop(storedScroll);
			storedScroll = 0;
		}
	}

	public void hide() {

		storedScroll = studies.getElement().getScrollTop();

		studies.clear();
		filler.end();
	}
}
