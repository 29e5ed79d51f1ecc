/*
 * Keeps a panel of clickable config labels in step with a server list and opens one config at a
 * time for editing. update matches the listed names against the shared name-to-label map: it adds
 * labels for new names, styles each listed name by its state, and drops names that are no longer
 * listed. A click toggles the shared selection, puts an edit panel in the shared text area and
 * requests that file's content, which the reply then fills in. The base update must have set id
 * and as before a click sends its request.
 */
package com.dalvelia.web.maintenance.client.internal.app.handler;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.maintenance.client.EventComm;
import com.dalvelia.web.maintenance.client.internal.app.EditPanel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AppCfgHandler extends AppHandler
{
	/**
	 * Container of the config labels; it holds the same widgets that are the values of the shared
	 * cfgWigs map.
	 */
	protected FlowPanel propCfgs;
	
	public AppCfgHandler(AppShared hanShared, FlowPanel propCfgs)
	{
		super(hanShared);
		this.propCfgs = propCfgs;
	}
	
	/**
	 * Each element of cfgs is an object with the file name under "na" and its state under "st".
	 */
	public void update(JSONArray cfgs)
	{
		Map<String, Label> cfgWigs = hanShared.cfgWigs;
		
		// labels whose config is no longer listed are removed at the end
		Set<String> toRemove = new HashSet<String>();
		
		// Every known name starts as stale, and each name found in cfgs is taken back out below.
		Iterator<String> itr = cfgWigs.keySet().iterator();
		
		while (itr.hasNext())
		{
			toRemove.add(itr.next());
		}

		for (int i = 0; i < cfgs.size(); ++i)
		{
			JSONObject cfg = cfgs.get(i).isObject();

			String name = cfg.get("na").isString().stringValue();
			
			// remove returns false for a name that was not known yet, so only such names get a new
			// label and click handler.
			if (!toRemove.remove(name))
			{
				// label shows the file name without its ".xml" extension
				String shortName = name.substring(0, name.length() - ".xml".length()); 

				Label propCfg = new Label(shortName);

				propCfgs.add(propCfg);
				
				cfgWigs.put(name, propCfg);
				
				propCfg.addClickHandler(new ShowClickHandler(name));
			}
			
			Label cfgWig = cfgWigs.get(name);
			
			if (cfgWig != null)
			{
				// computeStyle gives "Saving" and "Error" states priority over the selected look.
				cfgWig.setStylePrimaryName(hanShared.computeStyle(
						cfg.get("st").isString().stringValue(), name));
			}
		}
		
		Iterator<String> rem = toRemove.iterator();
		
		while (rem.hasNext())
		{
			// The label taken out of the map is also detached from the panel.
			propCfgs.remove(cfgWigs.remove(rem.next()));
		}
	}
	
	protected class ShowClickHandler implements ClickHandler
	{
		protected String name;
		
		public ShowClickHandler(String name)
		{
			this.name = name;
		}
		
		@Override
		public void onClick(ClickEvent event)
		{
			// Closing the open panel first also resets the previous selection's label style.
			hanShared.removeTextArea();
			
			// A second click on the selected config closes it and leaves nothing selected.
			if (name.equals(hanShared.getSelected()))
			{
				hanShared.setSelected(null);
			}
			else
			{
				hanShared.setSelected(name);

				hanShared.setTextArea(new EditPanel(id, name));
				
				// Asks for "file=<name>"; ShowContentHandler fills the new edit panel from the
				// reply.
				EventComm.receive("app", id, as, "file=" + name, new ShowContentHandler());
			}
		}
	}
	
	protected class ShowContentHandler implements RequestCallback 
	{
		@Override
		public void onResponseReceived(Request request, Response response) 
		{
			// null means the reply holds no client entry for this id, so nothing is shown.
			JSONObject obj = AppShared.select(response.getText(), id);
			if (obj == null) 
			{
				return;
			}
			
			hanShared.fillTextArea(obj);
		}

		@Override
		public void onError(Request request, Throwable exception) 
		{
		}
	}
}
