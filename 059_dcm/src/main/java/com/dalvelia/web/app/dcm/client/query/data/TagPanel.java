/*
 * An auto-hiding popup that shows tag objects as three-column grids holding the key, the localized
 * name looked up as "t"+key in Query.Msg, and the formatted value. Built from an array, it shows
 * one object at a time, and the "<" and ">" labels move pos and redraw through updateContent.
 * Built from a single object, it shows that grid with no navigation. createGrid sorts the keys and
 * shows each sequence value as a nested grid in an extra row beneath its key.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.dcm.client.Query;
import com.dalvelia.web.lib.shared.client.dcm.TagFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TagPanel extends PopupPanel
{
	protected FlowPanel layout = new FlowPanel();
	protected SimplePanel content = new SimplePanel();
	protected SimplePanel navigate = new SimplePanel();
	
	protected FlowPanel naviCtrl;
	protected Label naviPrev;
	protected Label naviPos;
	protected Label naviNext;
	protected JSONArray list;
	protected int pos = 0;

	public TagPanel(JSONArray list) {
		// true enables auto-hide, so a click outside the popup closes it.
		super(true);
		setStylePrimaryName("popup-tags");
		this.list = list;
		createLayout();
		createNavigate();
		// Must run after createNavigate because it writes to naviPos; the list must be non-empty
		// because it reads entry 0.
		updateContent();
	}
	
	public TagPanel(JSONObject tags) {
		super(true);
		setStylePrimaryName("popup-tags");
		createLayout();
		// In this mode the navigation labels are never created, so updateContent must not be
		// called.
		content.add(createGrid(tags));
	}
	
	protected void createLayout() {
		layout.setStylePrimaryName("popup-tags-layout");
		content.setStylePrimaryName("popup-tags-content");
		navigate.setStylePrimaryName("popup-tags-navigate");
		layout.add(content);
		layout.add(navigate);
		add(layout);
	}
	
	protected void createNavigate() {
		naviCtrl = new FlowPanel();
		naviPrev = new Label("<");
		naviPos = new Label();
		naviNext = new Label(">");
		naviCtrl.setStylePrimaryName("popup-tags-nav-ctrl");
		naviPrev.setStylePrimaryName("popup-tags-nav-prev");
		naviPos.setStylePrimaryName("popup-tags-nav-pos");
		naviNext.setStylePrimaryName("popup-tags-nav-next");
		naviCtrl.add(naviPrev);
		naviCtrl.add(naviPos);
		naviCtrl.add(naviNext);
		navigate.add(naviCtrl);
		naviPrev.addClickHandler(new PrevHandler());
		naviNext.addClickHandler(new NextHandler());
	}
	
	protected void updateContent() {
		content.clear();
		content.add(createGrid(list.get(pos).isObject()));
		// For the first of three entries this shows "1 / 3".
		naviPos.setText((pos + 1) + " / " + list.size());
	}
	
	protected class PrevHandler implements ClickHandler
	{
		public void onClick(ClickEvent event) {
			// Stays on the first entry instead of going below zero; the grid is redrawn either
			// way.
			if (pos > 0)
				pos--;
			updateContent();
		}
	}
	
	protected class NextHandler implements ClickHandler
	{
		public void onClick(ClickEvent event) {
			// Stops at the last entry.
			if (pos < (list.size() - 1))
				pos++;
			updateContent();
		}
	}
	
	protected Grid createGrid(JSONObject tags) {
		int i = 0;
		int c = 0;
		String key, subkey;
		// Starts with one row per key; each non-empty sequence later inserts one more row.
		Grid grid = new Grid(tags.size(), 3);
		List<String> sorted = new ArrayList<String>(tags.size());
		Iterator<String> itr = tags.keySet().iterator();
		while (itr.hasNext())
			sorted.add(itr.next());
		// Rows follow sorted key order, whatever order the key set returns.
		Collections.sort(sorted);
		for (int k = 0; k < sorted.size(); k++) {
			key = sorted.get(k);
			// Striping follows c, which counts keys, not i, which counts rows. A key with a nested
			// row takes rows 0 and 1, and the next key, at row 2, is still styled odd because c is
			// 1.
			grid.getRowFormatter().setStyleName(i, (c % 2 == 0)? "popup-tags-even" : "popup-tags-odd");
			grid.setText(i, 0, key);
			grid.setText(i, 1, Query.Msg.getString("t" + key));
			JSONArray subs = TagFormat.getSeq(tags, key);
			if (subs != null) {
				// For a sequence, the name cell spans the value column and the third cell is
				// removed.
				grid.getCellFormatter().getElement(i, 1).setAttribute("colspan", "2");
				grid.getCellFormatter().getElement(i, 2).removeFromParent();
				int si = 0;
				// Every item of the sequence is flattened into this one sub-grid, one row per
				// attribute, with stripes following si. Sub-keys are not sorted.
				Grid sgrid = new Grid(0, 3);
				for (int s = 0; s < subs.size(); s++) {
					JSONObject sub = subs.get(s).isObject();
					itr = sub.keySet().iterator();
					while (itr.hasNext()) {
						subkey = itr.next();
						sgrid.insertRow(si);
						sgrid.getRowFormatter().setStyleName(si, (si % 2 == 0)? "popup-tags-even" : "popup-tags-odd");
						sgrid.setText(si, 0, subkey);
						sgrid.setText(si, 1, Query.Msg.getString("t" + subkey));
						sgrid.setText(si, 2, TagFormat.getString(sub, subkey));
						si++;
					}
				}
				// An empty sequence adds no nested row. Otherwise the row goes at i+1, and the
				// increment after the branch then moves past it.
				if (si > 0) {
					i++;
					grid.insertRow(i);
					grid.getCellFormatter().getElement(i, 1).setAttribute("colspan", "2");
					grid.getCellFormatter().getElement(i, 2).removeFromParent();
					grid.setWidget(i, 1, sgrid);
				}
			}
			else {
				grid.setText(i, 2, TagFormat.getString(tags, key));
			}
			i++;
			c++;
		}
		return grid;
	}
}
