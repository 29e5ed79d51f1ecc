/*
 * Shows the series tree inside a scroll panel and listens to EventComm from construction until
 * unload. notifySeriesAvailable rebuilds the tree through TreeCompositor, which fills prevHans and
 * collHans with the preview image and the collapse cell for each series uid. Preview URLs are
 * cached in previews by uid, so they outlive rebuilds and are applied again to the new images. A
 * selection updates every cell and then schedules a deferred scroll to the selected cell.
 */
package com.dalvelia.web.app.series.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.dalvelia.web.app.series.client.internal.CollapsePanel;
import com.dalvelia.web.app.series.client.internal.TreeCompositor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Shows list of available series.<br/>
 * Gets notified about series, previews and selections via EventComm.
 */
public class SeriesListPanel extends SimplePanel implements ResizeHandler, ISeriesAvailableHandler {
	protected CollapsePanel studies = new CollapsePanel();
	public int selIdx = 0;
	
	protected ScrollPanel scroll;
	protected Map<String, String> previews = new HashMap<String, String>();
	protected Map<String, Image> prevHans = new HashMap<String, Image>();
	protected Map<String, CollapsePanel.CollapseCell> collHans = new HashMap<String, CollapsePanel.CollapseCell>();

	/**
	 * Standard constructor for series provider.
	 * @param sId The plug-in local session ID.
	 */
	public SeriesListPanel(String sId) {
		super();
		
 		setStylePrimaryName("plugin-series");
		
 		EventComm.registerSeriesHandler(this);
 		
 		initialize();
	}

	private synchronized void initialize() {		
 		FlowPanel vPan = new FlowPanel();
 		vPan.setStylePrimaryName("internal");
		
		scroll = new ScrollPanel();
		scroll.setStylePrimaryName("scroll");
		studies.setStylePrimaryName("tree-root");
		scroll.add(studies);

		vPan.add(scroll);
 		
 		add(vPan);
 	}
	
	@Override
	public void onResize(ResizeEvent event) {
	}


	@Override
	public void onBrowserEvent(Event event) {
		// Every browser event reaching the panel has its propagation and default action stopped
		// before normal widget handling runs.
		event.stopPropagation();
		event.preventDefault();
		super.onBrowserEvent(event);
	}

	/**
	 * Refills the whole tree representation panel from scratch.
	 */
	@Override
	public void notifySeriesAvailable(JSONObject all) {
		// The open set is captured before clear, so applyOpen can restore it on the rebuilt tree.
		Set<String> open = studies.getOpen();
		studies.clear();
		
		TreeCompositor comp = new TreeCompositor();
		// Expects "dat" as an object and "hps" as an object of arrays. Each array element is added
		// under its key.
		JSONObject dTree = all.get("dat").isObject();
		comp.addDat(dTree);
		JSONObject hTree = all.get("hps").isObject();
		for (Iterator<String> hItr=hTree.keySet().iterator(); hItr.hasNext(); ) {
			String key = hItr.next();
			JSONArray hps = hTree.get(key).isArray();
			for (int h=0; h<hps.size(); h++) {
				comp.addHP(key, hps.get(h).isObject());
			}
		}

		// Both handle maps are emptied before filling, so uids of series that are gone no longer
		// receive previews or selections.
		prevHans.clear();
		collHans.clear();
		
		comp.fillStackLayoutPanel(studies, prevHans, collHans);
		
		studies.applyOpen(open);

		// The rebuild creates new Image widgets, so the cached preview URLs have to be applied
		// again.
		updatePreviews();
 	}

	/**
	 * Received a preview information.
	 */
	@Override
	public void notifyPreviewAvailable(JSONObject prev) {
		String serUid = prev.get("serUid").isString().stringValue();
		String preImg = prev.get("img").isString().stringValue();
 	
		// The URL is cached even when no image exists yet, so a later rebuild still shows it.
		previews.put(serUid, preImg);

		Image img = prevHans.get(serUid);
		if (img != null)
			img.setUrl(preImg);
	}
	
	/**
	 * Shows that a series is selected.
	 */
	@Override
	public void notifySeriesSelected(JSONObject ser) {
		JSONValue serVal = ser.get("ser");
		// A missing "ser" key or an unknown uid returns early and leaves every cell unchanged.
		if (serVal == null)
			return;
		String serUid = serVal.isString().stringValue();
		
		CollapsePanel.CollapseCell cell = collHans.get(serUid);
		if (cell == null)
			return;
		for (Iterator<Map.Entry<String, CollapsePanel.CollapseCell>> itr=collHans.entrySet().iterator(); itr.hasNext(); ) {
			Map.Entry<String, CollapsePanel.CollapseCell> entry = itr.next();
			// collapse receives true only for the entry whose key matches the selected uid, and
			// false for every other entry.
			entry.getValue().collapse(serUid.equals(entry.getKey()));
		}
		
		// Deferred so that layout has settled after the collapse changes before positions are
		// measured.
		Scheduler.get().scheduleDeferred(new Scroller(this, cell));
	}
	
	/**
	 * Scrolls to the beginning of the indicated cell.
	 */
	protected class Scroller implements Scheduler.ScheduledCommand {
		protected SeriesListPanel panel;
		protected CollapsePanel.CollapseCell cell;
		
		public Scroller(SeriesListPanel panel, CollapsePanel.CollapseCell cell) {
			this.panel = panel;
			this.cell = cell;
		}
		
		@Override
		public void execute() {
			// Keeps the cell's absolute top between 40 and height minus 60. For example, with
			// height 500, a top of 20 gives shift -20, and a top of 470 gives shift -(440-470) =
			// 30.
			int height = panel.getOffsetHeight();
			int topCell = cell.getAbsoluteTop();
			int shift = 0;
			if (topCell < 40)
				shift = -(40 - topCell);
			else if (topCell > height-60)
				shift = -( (height-60) - topCell);
			if (shift != 0) {
				scroll.setVerticalScrollPosition(scroll.getVerticalScrollPosition() + shift);
			}
		}
	}
	
	/**
	 * Refreshes all preview entries.
	 */
	protected void updatePreviews() {
 		for (Iterator<Map.Entry<String, Image>> itr=prevHans.entrySet().iterator(); itr.hasNext(); ) {
			Map.Entry<String, Image> entry = itr.next();
			String serUid = entry.getKey();
			Image preHan = entry.getValue();
			String preImg = previews.get(serUid);
 			if (preImg != null)
 				preHan.setUrl(preImg);
 		}
 	}
 	
 	@Override
	public void onUnload() {
 		// Unregisters the shared event handler when the panel leaves the page.
 		EventComm.disconnect();
	}
 		
}
