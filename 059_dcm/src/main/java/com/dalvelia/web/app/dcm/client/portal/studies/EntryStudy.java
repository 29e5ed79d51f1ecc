/*
 * List entry for one study, with header labels, a panel of series rows, a button that opens the
 * study in a viewer window, and a show-all/show-less button when the study has more series than
 * the preview limit. updateSeries builds the series rows sorted by date, and only the first
 * maxSeriesPreviews rows stay visible until ShowAll. As a tree-filler query handler it gets
 * callbacks: setUpdated rebuilds the rows, and setError replaces them with one error entry and
 * blocks later clears. The limit is read once and cached in a static field shared by all entries.
 */
package com.dalvelia.web.app.dcm.client.portal.studies;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.dcm.client.Portal;
import com.dalvelia.web.app.dcm.client.common.SessionIdProvider;
import com.dalvelia.web.app.dcm.client.portal.ITreeFillerQueryHandler;
import com.dalvelia.web.app.dcm.client.portal.ITreeFillerTokenHandler;
import com.dalvelia.web.app.dcm.client.portal.TreeFiller;
import com.dalvelia.web.app.dcm.client.portal.error.EntryError;
import com.dalvelia.web.app.dcm.client.portal.series.EntrySeries;
import com.dalvelia.web.app.dcm.client.portal.series.EntrySeriesSmall;
import com.dalvelia.web.app.dcm.client.query.HashParams;
import com.dalvelia.web.app.dcm.client.query.display.DisplayRequest;
import com.dalvelia.web.lib.portal.client.model.Patient;
import com.dalvelia.web.lib.portal.client.model.Series;
import com.dalvelia.web.lib.portal.client.model.SeriesSortDate;
import com.dalvelia.web.lib.portal.client.model.Study;
import com.dalvelia.web.lib.portal.client.ui.Entry;
import com.dalvelia.web.lib.portal.client.ui.FlexButton;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EntryStudy<T> extends Entry<T> implements ITreeFillerQueryHandler {

	protected final static String ActionExpand = "EXPAND";
	protected final static String ActionShrink = "SHRINK";

	/**
	 * -1 means the limit has not been read yet.
	 */
	protected static int  maxUnexpanded = -1;
	/**
	 * Reads sersMax= from the page query string first, then falls back to
	 * HashParams.maxSeriesPeek, and turns a negative result into 6. Example: sersMax=3 gives 3,
	 * while no parameter and a peek value of -1 gives 6.
	 */
	public static int maxSeriesPreviews() {

		if (maxUnexpanded == -1) {

			String maxStr = ServletUtils.parseCommand(Window.Location.getQueryString(), "sersMax=");
			
			if(maxStr != null && !maxStr.isEmpty()) {
				
				maxUnexpanded = Integer.parseInt(maxStr);
			}
			else {
				
				maxUnexpanded = HashParams.maxSeriesPeek();
			}
			
			if (maxUnexpanded < 0) {

				maxUnexpanded = 6;
			}
		}
		
		return maxUnexpanded;
	}
	
	protected Patient pat;
	protected Study sty;
	protected FlowPanel series;
	
	protected FlowPanel expCont = new FlowPanel();
	protected FlexButton expandSeries;
	
	protected boolean expanded = false;
	
	protected TreeFiller filler;

	/**
	 * Builds the layout, then calls updateSeries, which adds no rows while the study has no series
	 * list.
	 */
	public EntryStudy(Patient pat, Study sty, TreeFiller filler) {

		this.pat = pat;
		this.sty = sty;
		this.filler = filler;
		
		FlowPanel topPan = new FlowPanel();
		topPan.setStylePrimaryName("entry-top");
		cont.add(topPan);

		FlowPanel leftPan = new FlowPanel();
		leftPan.setStylePrimaryName("entry-left");
		cont.add(leftPan);
		
		FlowPanel rightPan = new FlowPanel();
		rightPan.setStylePrimaryName("entry-right");
		cont.add(rightPan);
		
		Label styDate = new Label(sty.getDate());
		styDate.setStylePrimaryName("entry-qry-sty-da");
		topPan.add(styDate);

		Label styTime = new Label(sty.getTime());
		styTime.setStylePrimaryName("entry-qry-sty-tm");
		topPan.add(styTime);
		
		Label styMods = new Label(sty.getModalitesInStudy());
		styMods.setStylePrimaryName("entry-qry-sty-mo");
		topPan.add(styMods);
		
		Label styDescr = new Label(sty.getDescription());
		styDescr.setStylePrimaryName("entry-qry-sty-de");
		topPan.add(styDescr);
		
		Label sepDemogr = new Label();
		sepDemogr.setStylePrimaryName("entry-qry-dm");
		topPan.add(sepDemogr);

		series = new FlowPanel();
		series.setStylePrimaryName("entry-qry-sty-ser");
		leftPan.add(series);

		FlexButton displayStudy = new FlexButton(FlexButton.Type.Commit, true, Portal.Msg.DisplayStudy(), new DisplayStudy());
		displayStudy.setStylePrimaryName("qry-btn");
		rightPan.add(displayStudy);

		expCont.setStylePrimaryName("exp-btn-cont");
		leftPan.add(expCont);
		
		updateSeries();
	}
	
	/**
	 * Returns early on a null list and leaves the current rows. The list is copied before sorting,
	 * so the study's own list keeps its order.
	 */
	public void updateSeries() {

		List<Series> sers = sty.getSeries();
		if(sers == null) return;

		series.clear();

		List<Series> sersSorted = new ArrayList<Series>(sers);
		Collections.sort(sersSorted, new SeriesSortDate(false));

		List<EntrySeries<?>> sersUi = new ArrayList<EntrySeries<?>>(sersSorted.size());

		for(int i = 0; i < sersSorted.size(); i++) {
			
			EntrySeries<?> e = new EntrySeriesSmall<Portal>(pat, sty, sersSorted.get(i), filler);

		    series.add(e);
		    sersUi.add(e);
		}
		
		// The button is created at most once per entry. Example: with a limit of 6 and 8 series it
		// is added, and rows 6 and 7 start hidden.
		if (expandSeries == null && sers.size() > maxSeriesPreviews()) {
		
			expandSeries = new FlexButton(FlexButton.Type.Commit, true);
			expandSeries.registerAction(ActionExpand, Portal.Msg.ShowAll(), new ShowAll());
			expandSeries.registerAction(ActionShrink, Portal.Msg.ShowLess(), new ShowLess());
			expandSeries.selectAction(ActionExpand);
			expandSeries.setStylePrimaryName("exp-btn");
			expCont.add(expandSeries);
		}
		
		// Each rebuild starts collapsed.
		setExpanded(false);
	}
	
	protected void setExpanded(boolean expand) {
		
		// Only rows from the limit index onward change; with fewer rows than the limit the loop
		// does nothing.
		for(int i = maxSeriesPreviews(); i < series.getWidgetCount(); i++) {
			
			series.getWidget(i).setVisible(expand);
		}
		
		expanded = expand;
	}
	
	public String getKey() {
		
		return sty.getUid();
	}
	
	public Study getStudy() {

		return sty;
	}
	
	protected class DisplayStudy implements ClickHandler {

		public void onClick(ClickEvent event) {

			// A new session id is created, a window is opened for it, and the study data is then
			// loaded into that session.
			String sId = SessionIdProvider.createStudySessionId();
			DisplayRequest.openWindow(sId);
			DisplayRequest.loadDataSty(sId, sty.getRetrieveUrl(), sty.getUid(), null, sty.getSopClasses());
		}
	}
	
	protected class ShowAll implements ClickHandler {
		
		public void onClick(ClickEvent event) {
			
			setExpanded(true);
			expandSeries.selectAction(ActionShrink);
			
			// Rows are revealed before the tree filler is started.
			filler.start();
		}
	}
	
	protected class ShowLess implements ClickHandler {

		public void onClick(ClickEvent event) {
			
			setExpanded(false);
			expandSeries.selectAction(ActionExpand);
		}
	}

	// ITreeFillerQueryHandler start
	
	public void clearSeries() {
		
		// Once an error entry is shown, clears are ignored so the entry stays.
		if(isError) return;
		
		series.clear();
	}
	
	public void setUpdated() {
		
		// updateSeries clears the panel itself whenever the study has a series list.
		clearSeries();
		updateSeries();
	}
	
	/**
	 * Set by the first setError and never reset, so later errors are dropped.
	 */
	protected boolean isError = false;
	public void setError(String type, String reason) {
		
		if(isError) return;
		
		isError = true;
		
		series.clear();
		series.add(new EntryError<Portal>(type, reason));
	}

	public ITreeFillerTokenHandler getTokenHandler() {
		
		// No token handler at study level; preview tokens go to the series entries.
		return null;
	}
	
	// ITreeFillerQueryHandler stop
}
