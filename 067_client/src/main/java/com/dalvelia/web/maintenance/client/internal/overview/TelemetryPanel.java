/*
 * Renders a JSON array of disk entries as rows in a scrolling panel. Each row is a FlowPanel of
 * four labels (name, percent, free amount and total), and each label is styled by a numbered class
 * suffix.
 */
package com.dalvelia.web.maintenance.client.internal.overview;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

public class TelemetryPanel extends FlowPanel {
	
	/** Displays the disk status. */
	protected VerticalPanel contentArea = new VerticalPanel();
	protected ScrollPanel scroll = new ScrollPanel(contentArea);
	
	public TelemetryPanel() {
		setStylePrimaryName("edit-panel-tele");
		scroll.setStylePrimaryName("edit-scroll-tele");
		
		add(scroll);
	}
	
	public void setContent(JSONArray disks) {
		contentArea.clear();
		
		for (int i=0; i<disks.size(); i++) {
			// Each entry must be an object with string "name", "curr" and "total" and a numeric
			// "perc". A missing key or a wrong type yields null and throws.
			final JSONObject disk = disks.get(i).isObject();
			
			final String name = disk.get("name").isString().stringValue();
			final String curr = disk.get("curr").isString().stringValue();
			final String tota = disk.get("total").isString().stringValue();
			// The percent is truncated, so 87.9 is shown as 87.
			final int perc = (int)(disk.get("perc").isNumber().doubleValue());
			
			final FlowPanel line = new FlowPanel();
			// The suffixes "-1" to "-4" produce the classes "prop-tele-detail-1" to
			// "prop-tele-detail-4", one per column.
			add(line, name, "-1");
			add(line, perc + "%", "-2");
			add(line, curr + " (frei)", "-3");
			add(line, tota, "-4");
			
			contentArea.add(line);
		}
	}
	
	private static void add(FlowPanel line, String lbl, String ps) {
		final Label cntName = new Label(lbl);
		cntName.setStylePrimaryName("prop-tele-detail" + ps);

		line.add(cntName);
	}

}
