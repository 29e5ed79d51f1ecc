/*
 * Draws a sleep stage trend where each content entry is a thin black bar at the height of its
 * stage code. Five code strings map through calc to fractions from 1.0 down to 0.2, and toY turns
 * a fraction into a row, with 1.0 at the top. paintLabels uses the same mapping for the tick
 * lines, so bars and labels stay aligned for any cntH.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class TrendPanelSleepStages extends TrendPanel
{

	
	///////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////
	private static final String W  = "100801";
	private static final String N1 = "100802";
	private static final String N2 = "100803";
	private static final String N3 = "100804";
	private static final String R  = "100805";
	
	
	///////////////////////////////////////////////////////////////////////////
	// Ctor
	///////////////////////////////////////////////////////////////////////////
	public TrendPanelSleepStages(String uiPath, AbsolutePanel controlsPanel, NeuroTrafo trafo)
	{
		super(uiPath, "sleeps", "Sleep Stages", controlsPanel, trafo);
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Methods, Display
	///////////////////////////////////////////////////////////////////////////
	public int getMinHeight()
	{
		return 80;
	}
	
	public int getMaxHeight()
	{
		return 160;
	}
	
	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
	}
	
	protected void paintLabels(Context2d g)
	{
		super.paintLabels(g);
		
		g.setFillStyle("#000000");
		// Ticks use the same calc and toY path as the bars, so a stage's bar is centred on its
		// tick line.
		paintTickAndLine(g, toY(cntH, calc(W)), "W");
		paintTickAndLine(g, toY(cntH, calc(R)), "R");
		paintTickAndLine(g, toY(cntH, calc(N1)), "N1");
		paintTickAndLine(g, toY(cntH, calc(N2)), "N2");
		paintTickAndLine(g, toY(cntH, calc(N3)), "N3");
	}
	
	protected void paintContent(Context2d g, long viewFirstSampleMillis, long viewLastSampleMillis)
	{
		super.paintContent(g, viewFirstSampleMillis, viewLastSampleMillis);
		
		JSONArray content = getContent();
		ConsoleLog.log(Level.SEVERE, "SleepsTages " + (content != null));
		if(content == null)
			return;
			
		for(int i=0; i<content.size(); i++)
		{
			JSONObject obj = content.get(i).isObject();
			
			String  type = obj.get("t").isString().stringValue();

			long begin = (long) obj.get("b").isNumber().doubleValue();
			long end = (long) obj.get("e").isNumber().doubleValue();
			
			paintMarker( g, viewFirstSampleMillis, viewLastSampleMillis, begin, end, type );
		}
	}
	
	private double calc(String val)
	{
		// W maps to 1.0, R to 0.8, N1 to 0.6, N2 to 0.4 and N3 to 0.2. An unknown or null code
		// gives 0, the bottom row.
		double max = 100;
		double log = 0;
		
		if(W.equals(val))
			log = 100;
		else if(R.equals(val))
			log = 80;
		else if(N1.equals(val))
			log = 60;
		else if(N2.equals(val))
			log = 40;
		else if(N3.equals(val))
			log = 20;
		
		log = log / max;
		return log;
	}
	
	private double toY(int h, double log)
	{
		double  rel;
		int y;
		
		// The fraction is scaled to h-1 rows and flipped so that larger values sit higher. With h
		// 100, 0.8 gives 79.2, which rounds to 79, so y is 99-79 = 20. A value of 1.0 gives 0 and
		// a value of 0 gives 99.
		rel = log * (h - 1);  // map from log-scale to display coords
		y = h - 1 - (int) (rel + 0.5);  // round pixel coord to int
		
		return y;
	}
	
	private void paintMarker(Context2d g, long viewFirstSampleMillis, long viewLastSampleMillis, long markerFirstSampleMillis, long markerLastSampleMillis, String type)
	{
		if( ! ((markerFirstSampleMillis < viewLastSampleMillis) && (markerLastSampleMillis >= viewFirstSampleMillis) ) )
			return;  // marker not within viewport
		
		double  canvasScale = trafo.getCanvasScale();
		
		double x1 = trafo.ms2pix(markerFirstSampleMillis - viewFirstSampleMillis);
		double x2 = trafo.ms2pix(markerLastSampleMillis - viewFirstSampleMillis);
		if( (x2-x1) < canvasScale ) x2 = x1 + canvasScale;  // draw at least 1 pixel
		if( x1 < 0 ) x1 = 0;  // marker left of viewport is clipped (leaving at least 1 pixel visible)
		
		// snap the pixels to the pixel grid
		x1 = (int) (x1 + 0.5f);  // (int) (x + 0.5f) = round
		x2 = (int) (x2 + 0.5f);
		
		// paint the marker
		double y = toY(cntH, calc(type));
		// The bar is 4 canvas pixels tall and is shifted up by half its height to centre it on the
		// stage row. At scale 1, row 20 gives a bar from 18 to 22.
		double h = canvasScale * 4;
		
		y -= (h/2);
		
		g.setFillStyle("#000000");
		g.fillRect(x1, y, x2-x1, h);
	}
	
}
