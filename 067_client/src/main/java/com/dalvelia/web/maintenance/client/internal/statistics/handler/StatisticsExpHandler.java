/*
 * Enables the expand button only when the JSON object given to update has more than one key: two
 * keys enable it, one disables it. Expand toggles from the button go through the shared state to
 * the statistics client.
 */
package com.dalvelia.web.maintenance.client.internal.statistics.handler;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.maintenance.client.internal.ExpandBtn;
import com.dalvelia.web.maintenance.client.internal.handler.IExpandHandler;

public class StatisticsExpHandler extends StatisticsHandler implements IExpandHandler {

	protected ExpandBtn propExpand;

	public StatisticsExpHandler(StatisticsShared hanShared, ExpandBtn propExpand) {
		super(hanShared);
		
		this.propExpand = propExpand;
		
		propExpand.setHandler(this);
	}

	public void update(JSONObject as) {
		
		boolean isExpandEnabled = as.size() > 1;
		
		propExpand.setEnabled(isExpandEnabled);
	}

	public void setExpanded(boolean expanded) {
		
		hanShared.setExpanded(expanded);
	}
}
