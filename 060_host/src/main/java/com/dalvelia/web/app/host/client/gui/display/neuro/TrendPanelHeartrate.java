/*
 * Draws heart rate as one red polyline with a point every 500 ms of entry index. The vertical
 * scale runs linearly from 25 bpm at the bottom row to 180 bpm at the top, with labelled guides at
 * 40, 60, 120 and 180 bpm.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.user.client.ui.AbsolutePanel;

public class TrendPanelHeartrate extends TrendPanel
{
	private final static long MillisPerEntry = 500;
		
	
	public TrendPanelHeartrate(String uiPath, AbsolutePanel controlsPanel,  NeuroTrafo trafo)
	{
		super(uiPath, "bpms", "Heart Rate", controlsPanel, trafo);
	}
	@Override
	public int getMinHeight()
	{
		return 80;
	}
	@Override
	public int getMaxHeight()
	{
		return 140;
	}
	
	@Override
	protected void paintLabels(Context2d g)
	{
		super.paintLabels(g);

		// Unlabelled guide at the bottom of the scale.
		paintTickAndLine(g, toY(cntH, 25), null);
		paintTickAndLine(g, toY(cntH, 40), "40 bpm");
		paintTickAndLine(g, toY(cntH, 60), "60 bpm");
		paintTickAndLine(g, toY(cntH, 120), "120 bpm");
		paintTickAndLine(g, toY(cntH, 180), "180 bpm");
	}
	
	@Override
	protected void paintContent(Context2d g, long viewFirstSampleMillis, long viewLastSampleMillis)
	{
		super.paintContent(g, viewFirstSampleMillis, viewLastSampleMillis);
		
		JSONArray content = getContent();
		if ( content==null)
			return;
		
		int[] visibleInds = new int[2];
		getVisibleIndexes(viewFirstSampleMillis, viewLastSampleMillis, MillisPerEntry, content, visibleInds);
		int firstVisibleInd = visibleInds[0];
		int lastVisibleInd = visibleInds[1];

		
		// Clips to the cntW by cntH content rectangle so that off-scale values are cut off;
		// restore removes the clip afterwards.
		g.save();
		g.beginPath();
		g.moveTo(0,0);
		g.lineTo(cntW, 0);
		g.lineTo(cntW, cntH);
		g.lineTo(0, cntH);
		g.lineTo(0, 0);
		g.clip();
		
		g.setStrokeStyle("#ff0000");
		g.setLineWidth(1.0);
		g.beginPath();

		for ( int i=firstVisibleInd;i<=lastVisibleInd;i++)
		{
			// Each entry is [entry index, bpm], and the index times 500 gives its time in
			// milliseconds.
			JSONArray vals = content.get(i).isArray();
			int index = (int)vals.get(0).isNumber().doubleValue();
			long millis = MillisPerEntry * index;
			double bpm = vals.get(1).isNumber().doubleValue();
			double x = trafo.ms2pix(millis-viewFirstSampleMillis);
			int y = toY(cntH, bpm);
			if ( i==firstVisibleInd) {
				// The half-pixel offset centres the 1-pixel line on a pixel column so that it
				// renders sharp.
				g.moveTo(x+0.5, y);
			}
			else {
				g.lineTo(x+0.5, y);
			}
		}	
		g.stroke();		
		g.restore();
	}
	/**
	 * Maps bpm linearly onto the height; with h 100, 60 bpm gives 35/155 * 100 = 22.6, rounded to
	 * 23, so the row is 99 - 23 = 76.
	 */
	int toY(int h, double bpm)
	{
		bpm -= 25;
		bpm /= 155;
		return (h-1)-(int)(bpm*h+0.5);
	}
}
