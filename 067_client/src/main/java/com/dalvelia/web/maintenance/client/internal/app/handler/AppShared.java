/*
 * Holds the state that one application's handlers share: the name-to-label map of configs, the
 * open content panel and the selected item name. setSelected and removeTextArea restyle the
 * previous selection's config label, so only the selected config carries the selected style. Names
 * such as "VERSION" match no label and change only the stored name. Handlers call removeTextArea,
 * setSelected and setTextArea before sending a request whose reply reaches fillTextArea. A reply
 * that arrives after the panel was closed changes nothing. select parses a reply and picks the
 * client entry for an id.
 */
package com.dalvelia.web.maintenance.client.internal.app.handler;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.maintenance.client.internal.Base64;
import com.dalvelia.web.maintenance.client.internal.app.AppClient;
import com.dalvelia.web.maintenance.client.internal.handler.ContPanel;

import java.util.HashMap;
import java.util.Map;

public class AppShared
{
	protected AppClient appClient;
	protected FlowPanel main;
	
	/**
	 * Keys are full config names as listed under "na", including the ".xml" extension.
	 */
	protected Map<String, Label> cfgWigs = new HashMap<String, Label>();
	
	/**
	 * The panel currently added to main, or null when none is open.
	 */
	protected ContPanel textArea;
	
	protected String selected;
	
	public AppShared(AppClient appClient, FlowPanel main)
	{
		this.appClient = appClient;
		this.main = main;
	}
	
	public void setTextArea(ContPanel textArea)
	{
		this.textArea = textArea;
		main.add(textArea);
	}
	
	public void fillTextArea(JSONObject obj)
	{
		ContPanel tA = textArea;
		if (tA == null) 
		{
			return;
		}
		
		// The content comes Base64-encoded under "cn"; without that key the panel keeps its
		// content.
		JSONValue cont = obj.get("cn");
		if (cont == null) 
		{
			return;
		}

		String content = cont.isString().stringValue();
		
		tA.setContent(Base64.fromBase64(content));
	}
	
	public void fillTextArea(String content)
	{
		ContPanel tA = textArea;
		if (tA == null) 
		{
			return;
		}
		
		tA.setContent(content);
	}
	
	public void removeTextArea()
	{
		if (textArea == null) 
		{
			return;
		}
		
		main.remove(textArea);
		
		// Only the label's style is reset here; selected keeps its value until setSelected changes
		// it.
		if (cfgWigs.containsKey(selected))
		{
			cfgWigs.get(selected).setStylePrimaryName("prop-cfg-ele");
		}
		
		textArea = null;
	}
	
	public void setSelected(String name)
	{
		// The old selection's label is reset before the new name is stored, so two labels never
		// show the selected style together.
		if (cfgWigs.containsKey(selected))
		{
			cfgWigs.get(selected).setStylePrimaryName("prop-cfg-ele");
		}
		
		selected = name;
		
		if (selected == null)
		{
			return;
		}
		
		if (cfgWigs.containsKey(selected))
		{
			cfgWigs.get(selected).setStylePrimaryName("prop-cfg-ele-sel");
		}
	}
	
	public String getSelected()
	{
		return selected;
	}
	
	public void setExpanded(boolean expanded)
	{
		appClient.setExpanded(expanded);
	}
	
	/**
	 * Saving wins over Error, Error wins over selection, and selection wins over the plain style;
	 * for example a selected name in state "Error" gets "prop-cfg-ele-error".
	 */
	public String computeStyle(String state, String name)
	{
		if ("Saving".equals(state))
		{
			return "prop-cfg-ele-progr";
		}

		if ("Error".equals(state))
		{
			return "prop-cfg-ele-error";
		}

		if (name.equals(selected))
		{
			return "prop-cfg-ele-sel";
		}
		
		return "prop-cfg-ele";
	}
	
	// returns the client entry with the given id from an "app" response
	public static JSONObject select(String rsp, String ad)
	{
		JSONValue val = JSONParser.parseStrict(rsp);
		
		if (val == null)
		{
			return null;
		}
		
		JSONObject obj = val.isObject();
		
		if (obj == null)
		{
			return null;
		}
		
		JSONObject app = obj.get("app").isObject();
		
		if (app == null)
		{
			return null;
		}
		
		JSONArray clients = app.get("clients").isArray();

		// Returns the first client whose "id" equals ad, or null when none matches.
		for (int i = 0; i < clients.size(); ++i)
		{
			JSONObject client = clients.get(i).isObject();
			
			String id = client.get("id").isString().stringValue();
			
			if (id.equals(ad))
			{
				return client;
			}
		}
		
		return null;
	}
}
