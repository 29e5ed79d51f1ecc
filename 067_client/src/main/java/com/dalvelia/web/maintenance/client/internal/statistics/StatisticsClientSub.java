/*
 * A sub-line that shows its name in a label and refreshes that label on each update.
 */
package com.dalvelia.web.maintenance.client.internal.statistics;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.maintenance.client.internal.LineSub;

public class StatisticsClientSub extends LineSub {
	
	/** Displays the device name. */
	protected Label propName;
	
	public StatisticsClientSub() {
		propName = new Label();
		propName.setStylePrimaryName("prop-id");
		
		main.add(propName);
	}
	
	@Override
	public void update(String id, JSONObject client){
		super.update(id, client);
		
		String val = getName();
		// The label is rewritten only when the name differs from the text already shown.
		if (!val.equals(propName.getText())) {
			propName.setText(val);
		}
	}
	
}
