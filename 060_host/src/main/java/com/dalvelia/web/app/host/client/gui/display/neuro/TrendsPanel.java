/*
 * Shows a stack of trend panels on one canvas, with a fixed-width controls panel beside it. The
 * constructor builds a fixed list of nine trend panels that all share the controls panel, the path
 * string and the trafo. setParentSize and updateVisibility both lead to layoutToParentSize, which
 * stacks the visible panels and sizes the canvas to their total height. JSON data goes through
 * setContent to every panel, and paintContent clears the canvas and lets each visible panel draw
 * in list order.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.dom.client.Style;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.FlowPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TrendsPanel extends FlowPanel {

	public static final int ControlsPanelWidth = 70;
	public static final int ScrollBarWidth = 20;
	
	private String uiPath;
	private NeuroTrafo trafo;
	
	private Canvas canvas;
	private int canvasPixelW, canvasPixelH; // layout size
	private int canvasCoordW, canvasCoordH; // coordinate space
	private Context2d gc;
	
	private int parentW, parentH; // size set from parent
	
	/**
	 * The order of this list is the top-to-bottom order in the layout and also the paint order.
	 */
	private ArrayList<TrendPanel> trendPanels = new ArrayList<>();
	private AbsolutePanel controlsPanel;
	
	public TrendsPanel(String uiPath, NeuroTrafo trafo) {
		this.uiPath = uiPath;
		this.trafo = trafo;
		
		canvas = Canvas.createIfSupported();
		gc = canvas.getContext2d();
		add(canvas);
		
		controlsPanel = new AbsolutePanel();
		controlsPanel.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
		controlsPanel.getElement().getStyle().setBackgroundColor("#ffffff");
		add(controlsPanel);
		
		// Must come after controlsPanel is created, because every trend panel receives it in its
		// constructor.
		addTrendPanels();
	}
	
	
	public Canvas getCanvas() {
		return canvas;
	}
	
	private void addTrendPanels() {
		trendPanels.add(new TrendPanelSeizures(uiPath, controlsPanel, trafo));
		
		trendPanels.add(new TrendPanelPatternLocalization(uiPath, controlsPanel, trafo));
		trendPanels.add(new TrendPanelPatternFrequency(uiPath, controlsPanel, trafo));
		trendPanels.add(new TrendPanelPatternAmplitude(uiPath, controlsPanel, trafo));
		
		trendPanels.add(new TrendPanelAeeg(uiPath, controlsPanel, trafo));
		trendPanels.add(new TrendPanelFrequencyBands(uiPath, controlsPanel, trafo));
		
		trendPanels.add(new TrendPanelBurstSuppression(uiPath, controlsPanel, trafo));
		
		trendPanels.add(new TrendPanelHeartrate(uiPath, controlsPanel, trafo));
		trendPanels.add(new TrendPanelSleepStages(uiPath, controlsPanel, trafo));
	}
	
	/**
	 * Adjusts the canvas and the trend panels to the new parent size.
	 */
	public void setParentSize(int parentW, int parentH) {
		// The stored height is 5 pixels less than the parent reports, so 600 becomes 595.
		parentH -= 5;
		
		this.parentW = parentW;
		this.parentH = parentH;
		layoutToParentSize();
	}
	
	private void layoutToParentSize() {
		// Example: a parent width of 1000 gives 1000 - 70 - 20 = 910 canvas pixels.
		canvasPixelW = parentW - ControlsPanelWidth - ScrollBarWidth;
		// The canvas height is the sum of the panel heights, which can differ from parentH when
		// panels adjust their share.
		canvasPixelH = layoutTrendPanels(canvasPixelW, parentH);
		
		// The coordinate size is the pixel size times the trafo's canvas scale, rounded; with a
		// scale of 2, 910 pixels become 1820 coordinates.
		canvasCoordW = (int)Math.round(canvasPixelW * trafo.getCanvasScale());
		canvasCoordH = (int)Math.round(canvasPixelH * trafo.getCanvasScale());
		
		canvas.setPixelSize(canvasPixelW, canvasPixelH);
		canvas.setCoordinateSpaceWidth(canvasCoordW);
		canvas.setCoordinateSpaceHeight(canvasCoordH);
		controlsPanel.setPixelSize(ControlsPanelWidth, canvasPixelH);
	}
	
	private int layoutTrendPanels(int w, int parentH) {
		int h = 0;
		int y = 0;
		int availH = parentH;
		int nVisiblePanels = 0;
		for(int i=0; i<trendPanels.size(); ++i) {
			TrendPanel p = trendPanels.get(i);
			if(p.isVisible()) ++nVisiblePanels;
		}
		// With no visible panel, the full height is returned so the canvas keeps its size.
		if(nVisiblePanels == 0) return parentH;
		
		int nDonePanels = 0;
		for(int i=0; i<trendPanels.size(); ++i) {
			TrendPanel p = trendPanels.get(i);
			if(p.isVisible() == false) continue;
			
			// Each panel gets an equal share of the height still free, so any change made by
			// adjustHeight shifts the remainder to later panels. Example: 600 free with 3 visible
			// gives 200; if the first is adjusted to 150, the next two get 450/2 = 225 each.
			int nRemainPanels = nVisiblePanels - nDonePanels;
			int ph = availH/nRemainPanels;
			
			// see if panel needs special space requirement
			ph = p.adjustHeight(ph);
			p.setBounds(0, y, w, ph);
			
			availH -= ph;
			y += ph;
			h += ph;
			nDonePanels += 1;
		}
		return h;
	}
	
	
	public void setError(String error) {
		for(int i=0; i<trendPanels.size(); ++i) trendPanels.get(i).setError(error);
	}
	
	public void setContent(JSONObject content) {
		// Expects a "meta" object with a numeric "progress" field, which is truncated from double
		// to whole milliseconds.
		JSONObject meta = content.get("meta").isObject();
		long progressMillis = (long)meta.get("progress").isNumber().doubleValue();
		
		Iterator<String> keys = content.keySet().iterator();
		HashMap<String, JSONArray> arrays = new HashMap<>();
		// Every key other than "meta" is collected; GWT's isArray returns null for a value that is
		// not an array, and that null is stored under the key.
		while(keys.hasNext()) {
			String key = keys.next();
			if("meta".equals(key)) continue;
			arrays.put(key, content.get(key).isArray());
		}
		
		for(int i=0; i<trendPanels.size(); ++i) trendPanels.get(i).setContent(arrays, progressMillis);
	}

	public void updateVisibility(JSONObject visibilityMap) {
		for(int i=0; i<trendPanels.size(); ++i) {
			TrendPanel p = trendPanels.get(i);
			p.updateVisibility(visibilityMap);
		}
		// Layout is redone here because the set of visible panels decides each panel's height and
		// the canvas height.
		layoutToParentSize();
	}
	
	public void updateDeleted(JSONObject deletedMarkers) {
		
	}
	
	public void updateSelectedTypes(JSONArray selected) {
		for(int i=0; i<trendPanels.size(); ++i) {
			TrendPanel p = trendPanels.get(i);
			p.updateVisibility(selected);
		}
	}
	
	public void paintContent(long acqTime, long fromMillis, long toMillis) {
		gc.setFillStyle("#ffffff");
		gc.fillRect(0, 0, canvasCoordW, canvasCoordH);
		for(int i=0; i<trendPanels.size(); ++i) {
			TrendPanel p = trendPanels.get(i);
			if(p.isVisible() == false) continue;
			
			p.paint(gc, fromMillis, toMillis);
		}
	}
	
}
