/*
 * Enables the expand button only when the given object has more than one key. It forwards the
 * button's expanded state through the shared state to the app client.
 */
package com.dalvelia.web.maintenance.client.internal.app.handler;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.maintenance.client.internal.ExpandBtn;
import com.dalvelia.web.maintenance.client.internal.handler.IExpandHandler;

public class AppExpHandler extends AppHandler implements IExpandHandler
{
	protected ExpandBtn propExpand;
	
	public AppExpHandler(AppShared hanShared, ExpandBtn propExpand)
	{
		super(hanShared);
		this.propExpand = propExpand;
		
		propExpand.setHandler(this);
	}
	
	public void update(JSONObject as)
	{
		// size counts the object's keys, so an object with zero or one key disables the button.
		propExpand.setEnabled(as.size() > 1);
	}

	@Override
	public void setExpanded(boolean expanded)
	{
		hanShared.setExpanded(expanded);
	}
	
}
