/*
 * Holds the state shared by one client's statistics handlers: the selected detail name and at most
 * one content panel added to main. setTextArea adds without removing, so callers call
 * removeTextArea first. fillTextArea does nothing once the panel has been removed, so a reply that
 * arrives after closing is dropped.
 */
package com.dalvelia.web.maintenance.client.internal.statistics.handler;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.FlowPanel;
import com.dalvelia.web.maintenance.client.internal.handler.ContPanel;
import com.dalvelia.web.maintenance.client.internal.statistics.StatisticsClient;

public class StatisticsShared {

	protected StatisticsClient staClient;
	
	protected FlowPanel main;
	protected String selected;
	protected ContPanel contentArea;
	
	public StatisticsShared(StatisticsClient staClient, FlowPanel main) {
		
		this.staClient = staClient;
		this.main = main;
	}

	public void setExpanded(boolean expanded) {
		
		staClient.setExpanded(expanded);
	}
	
	public void setSelected(String name) {
		
		selected = name;
	}
	
	public String getSelected() {
		
		return selected;
	}
	
	public void setTextArea(ContPanel wig) {
		
		contentArea = wig;
		
		main.add(contentArea);
	}
	
	public void fillTextArea(JSONObject content) {
		
		ContPanel tA = contentArea;
		
		if (tA == null) return;
		
		tA.setContent(content);
	}
	
	public void removeTextArea() {
		
		if (contentArea == null)
			return;
		
		main.remove(contentArea);
		contentArea = null;
	}
	
	/**
	 * Parses the response strictly, walks stats.clients and returns the first entry whose id
	 * equals ad, or null if none does. With ids "a" and "b" and ad "b", the second entry is
	 * returned.
	 */
	public static JSONObject select(String rsp, String ad) {
		
		JSONValue val = JSONParser.parseStrict(rsp);
		
		if (val == null) return null;
		
		JSONObject obj = val.isObject();
		
		if (obj == null) return null;
		
		JSONObject app = obj.get("stats").isObject();
		
		if (app == null) return null;
		
		JSONArray clients = app.get("clients").isArray();
		
		for (int i=0; i<clients.size(); ++i)
		{
			JSONObject client = clients.get(i).isObject();
			String id = client.get("id").isString().stringValue();
			
			if (id.equals(ad)) return client;
		}
		
		return null;
	}
}
