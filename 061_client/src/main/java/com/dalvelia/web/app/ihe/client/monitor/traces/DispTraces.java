package com.dalvelia.web.app.ihe.client.monitor.traces;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Table of the traces the monitor servlet reports, newest on top. A trace is pending until it
 * reports a state ("sta"); pending traces are asked for again on each poll.
 */
public class DispTraces extends FlowPanel {

	protected DateTimeFormat df = DateTimeFormat.getFormat("yyyy-MM-dd HH:mm:ss");

	protected FlexTable table = new FlexTable();

	protected long latestId = 0;
	protected Set<Long> pendingIds = new HashSet<Long>();

	/**
	 * Trace id to the order it was added in; its row is counted from the bottom.
	 */
	protected Map<Long, Integer> order = new HashMap<Long, Integer>();

	public DispTraces() {
		setStylePrimaryName("traces");
		table.setStylePrimaryName("traces-table");
		String[] cap = { "Id", "Name", "Category", "Begin", "Duration", "State", "Error" };
		for (int i = 0; i < cap.length; i++) {
			table.setText(0, i, cap[i]);
		}
		table.getRowFormatter().setStylePrimaryName(0, "traces-head");
		add(table);
	}

	/**
	 * The highest trace id received, 0 before any.
	 */
	public long getLatestId() {
		return latestId;
	}

	public Set<Long> getPendingIds() {
		return pendingIds;
	}

	/**
	 * Adds the traces newer than the latest id, as the servlet sends them (oldest first).
	 */
	public void addNewTraces(JSONArray traces) {
		for (int i = 0; i < traces.size(); i++) {
			JSONObject trace = traces.get(i).isObject();
			long id = (long) trace.get("id").isNumber().doubleValue();
			if (order.containsKey(id)) {
				continue;
			}
			order.put(id, order.size());
			table.insertRow(1);
			show(id, trace);
			if (id > latestId) {
				latestId = id;
			}
		}
	}

	/**
	 * Updates the pending traces by id; a pending trace the servlet no longer keeps is not asked
	 * for again.
	 */
	public void updateTraces(JSONObject traces) {
		List<Long> ids = new ArrayList<Long>(pendingIds);
		for (int i = 0; i < ids.size(); i++) {
			JSONValue val = traces.get(Long.toString(ids.get(i)));
			if (val == null) {
				pendingIds.remove(ids.get(i));
			} else {
				show(ids.get(i), val.isObject());
			}
		}
	}

	protected void show(long id, JSONObject trace) {
		int row = table.getRowCount() - 1 - order.get(id);
		long beg = (long) trace.get("beg").isNumber().doubleValue();
		table.setText(row, 0, Long.toString(id));
		table.setText(row, 1, getString(trace, "nam"));
		table.setText(row, 2, getString(trace, "cat"));
		table.setText(row, 3, df.format(new Date(beg)));
		String style = "traces-pending";
		if (trace.containsKey("sta")) {
			long end = (long) trace.get("end").isNumber().doubleValue();
			table.setText(row, 4, (end - beg) + " ms");
			table.setText(row, 5, getString(trace, "sta"));
			pendingIds.remove(id);
			style = "traces-done";
		} else {
			table.setText(row, 4, "");
			table.setText(row, 5, "");
			pendingIds.add(id);
		}
		table.setText(row, 6, getString(trace, "err"));
		if (trace.containsKey("err")) {
			style = "traces-error";
		}
		table.getRowFormatter().setStylePrimaryName(row, style);
	}

	protected String getString(JSONObject trace, String key) {
		JSONValue val = trace.get(key);
		if (val == null || val.isString() == null) {
			return "";
		}
		return val.isString().stringValue();
	}

}
