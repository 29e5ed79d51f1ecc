/*
 * Shows three labels for a statistics client inside the given panel: the oldest series date, its
 * age in whole days, and the maximum bytes per hour. update rebuilds these labels only when either
 * cached value changes, but restyles them on every call from the report date. A click on the panel
 * toggles a detail panel through the shared state, which keeps one selected name and one content
 * panel. The callback then fills that panel with the matching client's data. id and as come from
 * the inherited update(String, String), so that must run before a click.
 */
package com.dalvelia.web.maintenance.client.internal.statistics.handler;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.maintenance.client.EventComm;
import com.dalvelia.web.maintenance.client.internal.statistics.ArcStatisticsPanel;
import com.dalvelia.web.maintenance.client.internal.statistics.StatisticsUtils;

import java.util.Date;

public class StatisticsArcHandler extends StatisticsHandler {

	protected FlowPanel propArc;
	
	protected Label date;
	protected Label days;
	protected Label rate;
	/**
	 * -1 means nothing is shown yet, so the first update always differs and builds the labels.
	 */
	protected long currOldestSeries = -1;
	protected long currBytesPerHour = -1;

	public StatisticsArcHandler(StatisticsShared hanShared, FlowPanel propArc) {
		super(hanShared);
		
		this.propArc = propArc;
		
		propArc.addDomHandler(new StatDetailsHandler(), ClickEvent.getType());
	}

	public void update(JSONObject stats) {
		
		long newOldestSeries = StatisticsUtils.parseISO(stats.get("oldestSeries").isString().stringValue());
		 long newBytesPerHour = (long)stats.get("maxBytesPerHour").isNumber().doubleValue();
		 
		 // Rebuilding is skipped when both values are unchanged, so repeated updates with the same
		 // data keep the existing labels.
		 if (currOldestSeries != newOldestSeries || currBytesPerHour != newBytesPerHour) {
			 
			 currOldestSeries = newOldestSeries;
			 currBytesPerHour = newBytesPerHour;
			 
			 Date oldest = StatisticsUtils.dtJsn.parse(stats.get("oldestSeries").isString().stringValue());
			 Date today = new Date();
			 
			 // Whole days come from integer division of the millisecond difference: 36 hours gives
			 // 129,600,000 / 86,400,000 = 1.
			 long d = (today.getTime() - oldest.getTime())/(1000*60*60*24);
			 
			 propArc.clear();
			 
			 date = new Label(StatisticsUtils.dtScr.format(oldest));
			 days = new Label("("+d+" days)");
			 rate = new Label(StatisticsUtils.formatDiskSpace(currBytesPerHour) + "/h(max)");
	
			 propArc.add(date);
			 propArc.add(days);
			 propArc.add(rate);
		 }
		
		// This step runs on every update, rebuilt or not, which is why the labels are kept in
		// fields.
		Date reportDate = StatisticsUtils.dtJsn.parse(stats.get("reportDate").isString().stringValue());
		
		if (StatisticsUtils.isReportOutdated(reportDate)) {
		
			date.setStylePrimaryName("prop-sta-arc-oldest-warn");
			days.setStylePrimaryName("prop-sta-arc-oldest-warn");
			rate.setStylePrimaryName("prop-sta-arc-oldest-warn");
		}
		else {
		
			date.setStylePrimaryName("prop-sta-arc-oldest");
			days.setStylePrimaryName("prop-sta-arc-oldest");
			rate.setStylePrimaryName("prop-sta-arc-oldest");
		}
	}
	
	protected class StatDetailsHandler implements ClickHandler {
		
		public void onClick(ClickEvent event) {
			
			hanShared.removeTextArea();
			
			// The panel was already removed above, so a second click while the details are
			// selected only clears the selection and closes them.
			if ("ARC-DETAILS".equals(hanShared.getSelected())) {
				
				hanShared.setSelected(null);
				
				return;
			}
				
			hanShared.setSelected("ARC-DETAILS");
			
			hanShared.setTextArea(new ArcStatisticsPanel(id, as));
			
			EventComm.receive("stats", id, as, "arc", new StatDetailsCallback());
		}
	}
	
protected class StatDetailsCallback implements RequestCallback {
		
		public void onError(Request request, Throwable exception) {}

		public void onResponseReceived(Request request, Response response) {
			
			// Only the entry whose id matches this handler's id is used; with no match the detail
			// panel is left as it is.
			JSONObject obj = StatisticsShared.select(response.getText(), id);
			
			if (obj == null) {
				
				return;
			}
			
			hanShared.fillTextArea(obj);
		}
	}
}
