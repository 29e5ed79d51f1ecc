/*
 * Handles "plg.minimize" frame commands for one plugin container. The payload must hold a string
 * "wId" and a boolean "mini". If either is missing or of the wrong type, the command is ignored
 * without any reply.
 */
package com.dalvelia.web.app.host.client.wigs;

import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.lib.shared.client.comm.IFrameCmdHandler;

public class PluginMinimizer implements IFrameCmdHandler
{
	protected PluginContainer pc;

	public PluginMinimizer(PluginContainer pc)
	{
		this.pc = pc;
	}

	@Override
	public void handleCmd(long id, JSONValue pl)
	{
		JSONObject plObj = pl.isObject();
		if (plObj == null) return;
		JSONValue wVal = plObj.get("wId");
		if (wVal == null) return;
		JSONString wObj = wVal.isString();
		if (wObj == null) return;
		String wId = wObj.stringValue();
		JSONValue mVal = plObj.get("mini");
		if (mVal == null) return;
		JSONBoolean mObj = mVal.isBoolean();
		if (mObj == null) return;
		boolean mini = mObj.booleanValue();

		// Lookup the plugin
		Plugin plg = null;
		int wc = pc.getWidgetCount();
		// Searches only the container's direct children that are Plugin instances. The loop stops
		// at the first one with a matching uid.
		for (int w = 0; w < wc && plg == null; w++)
		{
			Widget wig = pc.getWidget(w);
			if (wig instanceof Plugin)
			{
				Plugin p = (Plugin) wig;
				if (wId.equals(p.getWigUid()))
				{
					plg = p;
				}
			}
		}
		// An unknown uid is ignored.
		if (plg == null) return;
		plg.minimize(mini);
	}
}
