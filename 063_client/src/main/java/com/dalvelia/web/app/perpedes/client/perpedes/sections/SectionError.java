/*
 * Error section with a fixed title and a reason line that init refreshes from its JSON each time.
 */
package com.dalvelia.web.app.perpedes.client.perpedes.sections;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.perpedes.PageDisplayer;

/**
 * The SectionError simply shows the error reason passed in the JSON object
 */
public class SectionError extends Section {
	protected Label lblInfo;
	
	public SectionError(String style) {
		super(style);
		
		addStyleName("error");
		
		FlowPanel list = new FlowPanel();
		add(list);
		
		Label lblTitle = new Label(PerpedesApp.Msg.ErrorTitle());
		lblTitle.setStylePrimaryName("error-title");
		list.add(lblTitle);

		lblInfo = new Label();
		lblInfo.setStylePrimaryName("error-info");
		list.add(lblInfo);
	}
	
	@Override
	public void init(PageDisplayer.Pg prev, JSONObject jsn) {
		// Reason comes from key "r", which must hold a JSON string when present; without the key
		// the label shows "Unknown error."
		JSONValue valReason = jsn.get("r");
		String reason = (valReason != null) ? (valReason.isString().stringValue()) : "Unknown error.";
		lblInfo.setText(reason);
	}
}
