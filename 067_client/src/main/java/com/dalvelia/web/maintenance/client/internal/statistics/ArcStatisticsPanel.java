/*
 * Builds a report view from the "arc" object of the statistics JSON. It shows a report-date row,
 * then, for each store key in sorted order, a title, five labeled values and a diagram image.
 * update adds widgets without removing earlier ones, so every setContent call appends a complete
 * new set.
 */
package com.dalvelia.web.maintenance.client.internal.statistics;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.maintenance.client.EventComm;
import com.dalvelia.web.maintenance.client.internal.handler.ContPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ArcStatisticsPanel extends ContPanel {
	
	/**
	 * id and as go unchanged into EventComm.composeUrl, together with the store key, to build each
	 * diagram image URL.
	 */
	protected String id, as;

	/**
	 * Creates the closed statistics panel.
	 */
	public ArcStatisticsPanel(String id, String as) {
		this.id = id;
		this.as = as;
		
		setStylePrimaryName("stat-panel");
	}

	/**
	 * content must contain "arc" as an object; otherwise get() returns null and isObject() throws.
	 */
	@Override
	public void setContent(JSONObject content) {
		/**
		 * {
			"arc" : {
				"STORE1" : {
					"total" : 	[ date(yyyy-MM-dd), size_bytes ],
					"oldestSeries" : 	date(yyyy-MM-dd),				// oldest series
					"compTimeMs" : 	int								// creation time in milliseconds
					"maxBytesPerDay" : 	size_bytes					// max. stored space by 1 day
					"maxBytesPerHour" : size_bytes					// max. stored space by 1 hour
				},
				"STORE2" : {
				}
			}
		}
		 */
		final JSONObject currStats = content.get("arc").isObject();
		
		update(currStats);
	}
	
	/**
	 * String content is ignored by this panel.
	 */
	@Override
	public void setContent(String content) {
	}
	
	protected void update(final JSONObject currStats) {
		final FlowPanel grpRep = new FlowPanel();
		grpRep.setStylePrimaryName("stat-arc-date");
		add(grpRep);
		
		final Label lblRep = new Label("Report date:");
		lblRep.setStylePrimaryName("stat-arc-lbl");
		grpRep.add(lblRep);
		
		final Label repDat = new Label("---");
		repDat.setStylePrimaryName("stat-arc-val");
		grpRep.add(repDat);
		
		// The date comes from the first store entry that has "reportDate", and the value stays
		// "---" if there is none. If the date is more than one day old, setStyleName replaces all
		// classes of the group with the warning class.
		final Date repDate = StatisticsUtils.resolveReportDate(currStats);
		if (repDate != null) {
			repDat.setText(StatisticsUtils.dtScr.format(repDate));
			if (StatisticsUtils.isReportOutdated(repDate)) {
				grpRep.setStyleName("stat-arc-date-warn");
			}
		}
		
		// Keys are copied and sorted so stores appear alphabetically whatever the JSON order:
		// "STORE2", "STORE1" gives STORE1 first.
		final List<String> sorted = new ArrayList<String>(currStats.size());
		Iterator<String> itr = currStats.keySet().iterator();
		while (itr.hasNext()) {
			sorted.add(itr.next());
		}
		Collections.sort(sorted);
		
		for (int i=0; i<sorted.size(); i++) {
			final String key = sorted.get(i);
			
			final Label aetTitle = new Label(key);
			aetTitle.setStylePrimaryName("stat-arc-aet");
			add(aetTitle);
			
			// The rows are created with "---" before the data is checked, so an empty store still
			// shows its title, placeholder rows and an empty diagram.
			final Label oldSer = addLabeledValue("Oldest series:", "---");
			final Label diskSp = addLabeledValue("Disk space:", "---");
			final Label mpDay = addLabeledValue("Data/day (max):", "---");
			final Label mpHour = addLabeledValue("Data/hour (max):", "---");
			final Label creaTi = addLabeledValue("Creation time:", "---");
			
			final SimplePanel diagram = new SimplePanel();
			diagram.setStylePrimaryName("stat-arc-dgr");
			add(diagram);
	
			JSONObject sta = currStats.get(key).isObject();
			// A null or empty store is skipped, leaving its placeholders in place.
			if (sta == null || sta.size() == 0) {
				continue;
			}
			
			// Numbers arrive as doubles and are cast to long. Only index 1 of "total" (the size)
			// is read. Any missing key throws.
			final JSONArray total = sta.get("total").isArray();
			final long totalSpace = (long) total.get(1).isNumber().doubleValue();
			final String oldestSeries = sta.get("oldestSeries").isString().stringValue();
			final long maxBytesPerDay = (long) sta.get("maxBytesPerDay").isNumber().doubleValue();
			final long maxBytesPerHour = (long) sta.get("maxBytesPerHour").isNumber().doubleValue();
			final long compTimeMs = (long) sta.get("compTimeMs").isNumber().doubleValue();
			
			// The date is parsed in yyyy-MM-dd form and shown in yyyy.MM.dd form.
			final Date oldest = StatisticsUtils.dtJsn.parse(oldestSeries);
			oldSer.setText(StatisticsUtils.dtScr.format(oldest));
			// formatDiskSpace divides by 1024 while the value is at least 100000, so 250000 bytes
			// gives "244 KiB". The tooltip keeps the exact byte count.
			diskSp.setText(StatisticsUtils.formatDiskSpace(totalSpace));
			diskSp.setTitle(totalSpace + " Bytes");
			mpDay.setText(StatisticsUtils.formatDiskSpace(maxBytesPerDay));
			mpDay.setTitle(maxBytesPerDay + " Bytes");
			mpHour.setText(StatisticsUtils.formatDiskSpace(maxBytesPerHour));
			mpHour.setTitle(maxBytesPerHour + " Bytes");
			creaTi.setText(compTimeMs + " ms");
			creaTi.setTitle(compTimeMs + " ms");
			
			final Image img = new Image(EventComm.composeUrl("resource.stats", id, as, key));
			img.setStylePrimaryName("stat-arc-img");
			diagram.add(img);
		}
	}

	/**
	 * Adds a label with a value.
	 * Returns the value label.
	 * 
	 * @param label
	 * @param value
	 * @return
	 */
	protected Label addLabeledValue(String label, final String value) {
		// The group is added to this panel directly, so rows appear in call order under the most
		// recent store title.
		final FlowPanel grp = new FlowPanel();
		grp.setStylePrimaryName("stat-arc-grp");
		add(grp);
		
		final Label lbl = new Label(label);
		lbl.setStylePrimaryName("stat-arc-lbl");
		grp.add(lbl);
		
		final Label val = new Label(value);
		val.setStylePrimaryName("stat-arc-val");
		grp.add(val);

		return val;
	}
	


}
