package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The drugs given or the drugs suggested as sent by the server ("e" editable, "dt" display
 * ticket, "drugs" the list); the display ticket rises when the server wants the list shown.
 */
public class Drugs {
	private String title;
	private boolean editable;
	private int displayTicket = -1;
	private List<Drug> drugs = new ArrayList<Drug>();

	public Drugs(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public boolean isEditable() {
		return editable;
	}

	public int getDisplayTicket() {
		return displayTicket;
	}

	/**
	 * The list itself, not a copy.
	 */
	public List<Drug> getDrugs() {
		return drugs;
	}

	public void fromJson(JSONObject json) {
		editable = json.get("e").isBoolean().booleanValue();
		displayTicket = (int)json.get("dt").isNumber().doubleValue();
		drugs.clear();
		JSONArray jsonDrugs = json.get("drugs").isArray();
		for (int i = 0; i < jsonDrugs.size(); i++)
			drugs.add(new Drug(jsonDrugs.get(i).isObject()));
	}

	/**
	 * The form the server reads back: "e" and "drugs".
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("e", JSONBoolean.getInstance(editable));
		JSONArray jsonDrugs = new JSONArray();
		for (int i = 0; i < drugs.size(); i++)
			jsonDrugs.set(i, drugs.get(i).toJson());
		json.put("drugs", jsonDrugs);
		return json;
	}

}
