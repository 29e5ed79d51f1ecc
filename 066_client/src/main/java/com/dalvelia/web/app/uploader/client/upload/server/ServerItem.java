/*
 * A header bar for one server series, built from a JSON object with the string fields uid, date
 * and mod and the numeric field cnt. It shows the date, the modality and a live item count.
 */
package com.dalvelia.web.app.uploader.client.upload.server;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;

public class ServerItem extends HorizontalPanel {
	protected String serUid;
	protected String serDate;
	protected String serModality;
	protected int count;
	protected Label countLabel;
	
	public ServerItem(JSONObject ser) {
		serUid = ser.get("uid").isString().stringValue();
		serDate = ser.get("date").isString().stringValue();
		// JSON numbers arrive as doubles, and the cast drops any fraction.
		count = (int) ser.get("cnt").isNumber().doubleValue();
		serModality = ser.get("mod").isString().stringValue();
		
		setStylePrimaryName("local-bar");
		Label prefix = new Label("Series " + serDate + " (" + serModality + ") ");
		add(prefix);
		
		countLabel = new Label();
		add(countLabel);
		updateContent();
	}
	
	public String getUid() {
		return serUid;
	}
	
	public void updateCount(int newCnt) {
		count = newCnt;
		updateContent();
	}
	
	protected void updateContent() {
		countLabel.setText("" + count + " items");
	}
}
