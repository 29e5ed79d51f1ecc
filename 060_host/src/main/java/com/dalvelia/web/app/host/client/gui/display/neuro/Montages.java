package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * List box of montages; item index i maps to montages.get(i), so items must only be added through
 * addItem(JSONObject).
 */
public class Montages extends NeuroListBox {

	public static class Montage {
		protected String name;
		protected String[] channelNames;

		public Montage(String name, JSONArray jsonChannelNames) {
			this.name = name;
			channelNames = new String[jsonChannelNames.size()];
			for (int i=0; i<channelNames.length; i++) 
				channelNames[i] = jsonChannelNames.get(i).isString().stringValue();
		}

		public String getName() {
			return name;
		}

		public String[] getChannelNames() {
			return channelNames;
		}

	}

	protected List<Montage> montages = new ArrayList<Montage>();
	protected Montage recording;
	protected String selected;

	@Override
	public void clear() {
		super.clear();
		// Clears both lists together to keep indices aligned; recording and selected are kept.
		montages.clear();
	}

	public void addItem(JSONObject item) {	
		String name = item.get("name").isString().stringValue();
		JSONArray channelNames = item.get("channelNames").isArray();
		super.addItem(name, name);	
		Montage m = new Montage(name, channelNames);
		montages.add(m);
		// A montage named "recording" in any letter case is kept as the recording montage; a later
		// match replaces it.
		if ("recording".equalsIgnoreCase(name)) {
			recording = m;
		}
	}

	public Montage getSelected() {
		// Throws when nothing is selected, since the index is then -1.
		return montages.get(getSelectedIndex());
	}

	public Montage getRecording() {
		return recording;
	}

	/**
	 * Set the montage identified by name to selected.
	 * @param name
	 * @return true when selection is modified, otherwise false.
	 */
	public boolean setSelected(String name) {
		// The name is stored even when no item matches; a repeated call with the same name
		// returns false only while the matching item is selected in the list.
		int current = getSelectedIndex();
		if (name.equals(selected) && current >= 0 && name.equals(getItemText(current))) return false;
		selected = name;
		for (int i=0; i<getItemCount(); i++) {
			String n = getItemText(i);
			if (n.equals(name)) {
				super.setSelectedIndex(i);
				return true;
			}
		}
		return false;
	}

}
