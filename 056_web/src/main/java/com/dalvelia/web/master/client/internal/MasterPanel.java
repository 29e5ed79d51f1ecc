/*
 * Shows the master view: a header with a clickable summary, the control and system panels, and a
 * list of slave lines driven by the two IPerformanceHandler callbacks. notifySlavesChanged
 * rebuilds the list and indexes each line by id in slaveLines, and notifySlavesUpdated looks lines
 * up there to rewrite their values. Both callbacks build a fresh SlaveLineSummary that each line
 * adds into, and the last widget in slavesPanel is the summary line, so an update needs a prior
 * change call to have built the list.
 */
package com.dalvelia.web.master.client.internal;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.master.client.EventComm;
import com.dalvelia.web.master.client.IPerformanceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *	This class implements the root widget of the master panel.
 *	Internally, it consists of a control panel and a system panel.
 *	In addition, it consists of one slave line per slave.
 */
public class MasterPanel extends VerticalPanel implements IPerformanceHandler {

	protected HorizontalPanel	headerPanel;
	protected Label				header;
	protected Label 			summary;
	protected ControlPanel		controlPanel;
	protected SystemPanel		systemPanel;
	protected VerticalPanel		slavesPanel;
	
	/**
	 * Maps slave id to its line and is rebuilt on each change event; with duplicate ids the later
	 * line wins here, so updates reach only that one although both are shown.
	 */
	protected Map<String, SlaveLine> slaveLines;
	
	/**
	 * Creates the Master panel.
	 */
	public MasterPanel()	{
		setStylePrimaryName("master-panel");

		headerPanel = new HorizontalPanel();
		headerPanel.setStylePrimaryName("master-header");
		add(headerPanel);

		header = new Label("Master");
		header.setStylePrimaryName("master-title");
		headerPanel.add(header);

		summary = new Label();
		summary.setStylePrimaryName("master-summary");
		// Clicking the summary text asks the server to reset every slave's history.
		summary.addClickHandler(new ResetHandler());
		headerPanel.add(summary);
		
		controlPanel = new ControlPanel();
		add(controlPanel);
		
		systemPanel = new SystemPanel();
		add(systemPanel);
		
		slavesPanel = new VerticalPanel();
		slavesPanel.setStylePrimaryName("master-slaves");
		add(slavesPanel);
		
		slaveLines = new HashMap<String, SlaveLine>();
	}

	/*
	 * This method renders a list of slaves.
	 * @see com.dalvelia.web.master.client.IPerformanceHandler#notifySlavesChanged(com.google.gwt.json.client.JSONArray)
	 */
	public void notifySlavesChanged(JSONArray slaves) {
		slavesPanel.clear();
		slaveLines.clear();
		
		List<SlaveLine> lines = new ArrayList<SlaveLine>(slaves.size());
		// Each new line adds its values into sum while it is built, so the totals are complete
		// before the summary line is made.
		SlaveLineSummary sum = new SlaveLineSummary();
		for (int i=0; i < slaves.size(); i++) {
			SlaveLine sl = new SlaveLine(slaves.get(i).isObject(), controlPanel.getDataPanel(), sum);
			lines.add(sl);
			slaveLines.put(sl.getId(), sl);
		}
		
		Collections.sort(lines);
		
		slavesPanel.add(new SlaveLineHeader(this));
		for (int i=0; i < lines.size(); i++) slavesPanel.add(lines.get(i));
		// Built with no data panel, so it has no buttons, and with no sum, so it adds to no
		// totals; it must stay last, because notifySlavesUpdated finds it there.
		slavesPanel.add(new SlaveLine(sum.getJSON(), null, null));
	}

	
	
	/*
	 * This method updates a list of slaves.
	 * @see com.dalvelia.web.master.client.IPerformanceHandler#notifySlavesUpdated(com.google.gwt.json.client.JSONObject)
	 */
	public void notifySlavesUpdated(JSONObject status) {
		// status must hold a slaves array and an os object; elapsed is read only when slaves is
		// non-empty.
		JSONArray slaves = status.get("slaves").isArray();

		SlaveLineSummary sum = new SlaveLineSummary();
		for (int i=0; i < slaves.size(); i++) {
			JSONObject slave = slaves.get(i).isObject();
			SlaveLine line = slaveLines.get(slave.get("id").isString().stringValue());
			// Entries whose id had no line at the last change event are skipped and left out of
			// the totals.
			if (line != null) line.updateValues(slave, sum);
		}
		((SlaveLine) slavesPanel.getWidget(slavesPanel.getWidgetCount()-1)).updateValues(sum.getJSON(), null);

		String su = "";
		if (slaves.size() > 0) {
			double elapsed = status.get("elapsed").isNumber().doubleValue();
			// Milliseconds become seconds rounded to one decimal, and the rate is the summed count
			// over those seconds: elapsed 12345 and count 250 give 12.3s and 20.3fps.
			double secs = Math.round(10.0 * elapsed / 1000.0) / 10.0;
			double fps = Math.round(10 * sum.getCount() / secs) / 10.0;
			su = new StringBuilder().append(sum.getCount()).append("   ")
						.append(df.format(secs)).append("s   ")
						.append(df.format(fps)).append("fps").toString();
		}

		summary.setText(su);
		systemPanel.update(status.get("os").isObject());
	}
	
	protected NumberFormat df = NumberFormat.getFormat ("###0.0");

	// re-renders all slave lines with their last values
	public void refreshSlaves() {
		int size = slavesPanel.getWidgetCount();
		// Index 0 is the header; the type check re-renders each slave line and the summary line
		// from stored values without adding to totals.
		for (int i=1; i < size; i++) {
			Widget wig = slavesPanel.getWidget(i);
			if (wig instanceof SlaveLine) ((SlaveLine) wig).refresh();
		}
	}

	// sends a reset event for all slaves
	private class ResetHandler implements ClickHandler {
		public void onClick(ClickEvent event) {
			EventComm.sendResetProfileEvent();
		}
	}

}
