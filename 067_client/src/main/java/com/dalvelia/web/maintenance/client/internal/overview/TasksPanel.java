/*
 * Shows a list of task strings in a scrolling vertical panel, one label per task. Each setContent
 * call rebuilds the whole list from the given JSON array.
 */
package com.dalvelia.web.maintenance.client.internal.overview;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

public class TasksPanel extends FlowPanel {
	
	/** Displays the tasks. */
	protected VerticalPanel contentArea = new VerticalPanel();
	/**
	 * Only the scroll panel is added to this panel; the labels live in contentArea, which the
	 * scroll panel wraps.
	 */
	protected ScrollPanel scroll = new ScrollPanel(contentArea);
	
	public TasksPanel() {
		setStylePrimaryName("edit-panel-tele");
		scroll.setStylePrimaryName("edit-scroll-tele");
		add(scroll);
	}
	
	public void setContent(JSONArray tasks) {
		// Clearing first makes repeated calls replace the list instead of appending to it.
		contentArea.clear();
		
		for (int i=0; i<tasks.size(); i++) {
			// Every element must be a JSON string, because isString() returns null for other
			// values and stringValue() would then throw.
			String task = tasks.get(i).isString().stringValue();
			contentArea.add(new Label(task));
		}
	}

}
