/*
 * Uses the same bar layout as the amplitude panel, but places each bar by the pattern's frequency
 * on a logarithmic scale with guides at 0.25, 1, 4 and 16 Hz.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;

public class TrendPanelPatternFrequency extends TrendPanelPattern
{
	public TrendPanelPatternFrequency(String uiPath, AbsolutePanel controlsPanel, NeuroTrafo trafo)
	{
		super(uiPath, "Pattern Frequency", controlsPanel, trafo);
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

		// Each guide is four times the one before, and calc is linear in ln(freq), so the four
		// guides are evenly spaced.
		paintTickAndLine(g, toY(cntH, calc(0.25)), "0.25 Hz");
		paintTickAndLine(g, toY(cntH, calc(1.0)), "1 Hz");
		paintTickAndLine(g, toY(cntH, calc(4.0)), "4 Hz");
		paintTickAndLine(g, toY(cntH, calc(16.0)), "16 Hz");
	}
	
	@Override
	protected void paintContent(Context2d g, long viewFirstSampleMillis, long viewLastSampleMillis)
	{
		super.paintContent(g, viewFirstSampleMillis, viewLastSampleMillis);
		
		JSONArray content = getContent();
		if ( content==null)
			return;

		for ( int i=0;i<content.size();i++)
		{
			// Each object carries t, b and e as in the amplitude panel, plus f for the frequency.
			JSONObject obj = content.get(i).isObject();
			int type = (int)obj.get("t").isNumber().doubleValue();
			if ( visibleTypes[type]) {
				long begin = (long)obj.get("b").isNumber().doubleValue();
				long end = (long)obj.get("e").isNumber().doubleValue();
				double freq = obj.get("f").isNumber().doubleValue();
				paintMarker(g, viewFirstSampleMillis, viewLastSampleMillis, begin, end, type, freq);
			}
		}
	}
	/**
	 * Returns (ln(freq) - logFreq) / max, so doubling the frequency always raises the value by the
	 * same step, ln 2 / max.
	 */
	private double calc(double freq)
	{
		double logFreq = -1.3862943611198906;
		double max = 4.1588830833596715;
		double log = Math.log(freq)-logFreq;
		log /= max;
		return log;
	}
	
	private double toY(int h, double log)
	{
		double rel = log*(h-1);
		return (h-1)-(int)(rel+0.5);
	}
	
	private void paintMarker(Context2d g, long viewFirstSampleMillis, long viewLastSampleMillis, long markerFirstSampleMillis, long markerLastSampleMillis, int type, double freq)
	{
		if ( markerFirstSampleMillis>=viewLastSampleMillis || markerLastSampleMillis<viewFirstSampleMillis)
			return;
		
		double canvasScale = trafo.getCanvasScale();

		double x1 = trafo.ms2pix(markerFirstSampleMillis-viewFirstSampleMillis);
		double x2 = trafo.ms2pix(markerLastSampleMillis-viewFirstSampleMillis);
		// Keeps each bar at least canvasScale wide, so very short patterns still show.
		if ( x2-x1<canvasScale)
			x2 = x1+canvasScale;

		if ( x1<0.0) 
			x1 = 0.0;
		x1 = (int)(x1+0.5);
		x2 = (int)(x2+0.5);

		// The bar is 4 canvas-scale units tall and centred on the frequency row.
		double y = toY(cntH, calc(freq));
		double h = 4.0*canvasScale;
		y -= h/2;
		g.setFillStyle(getColor(type));
		g.fillRect(x1, y, x2-x1, h);
	}	
}
