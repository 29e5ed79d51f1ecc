/*
 * Plots each pattern of a visible type as a short horizontal bar from its begin time to its end
 * time, coloured by type. Its height on the canvas follows a logarithmic amplitude scale with
 * guides from 10 to 400 uV. Every content object is visited, and paintMarker drops the ones
 * outside the view.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;

public class TrendPanelPatternAmplitude extends TrendPanelPattern
{
	public TrendPanelPatternAmplitude(String uiPath, AbsolutePanel controlsPanel, NeuroTrafo trafo)
	{
		super(uiPath, "Pattern Amplitude", controlsPanel, trafo);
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

		paintTickAndLine(g, toY(cntH, calc(10.0)), "10 uV");
		paintTickAndLine(g, toY(cntH, calc(20.0)), "20 uV");
		paintTickAndLine(g, toY(cntH, calc(50.0)), "50 uV");
		paintTickAndLine(g, toY(cntH, calc(100.0)), "100 uV");
		paintTickAndLine(g, toY(cntH, calc(200.0)), "200 uV");
		paintTickAndLine(g, toY(cntH, calc(400.0)), "400 uV");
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
			// Each object carries t for the type, b and e for the begin and end in milliseconds,
			// and a for the amplitude.
			JSONObject obj = content.get(i).isObject();
			int type = (int)obj.get("t").isNumber().doubleValue();
			if ( visibleTypes[type]) {
				long begin = (long)obj.get("b").isNumber().doubleValue();
				long end = (long)obj.get("e").isNumber().doubleValue();
				double amp = obj.get("a").isNumber().doubleValue();
				paintMarker(g, viewFirstSampleMillis, viewLastSampleMillis, begin, end, type, amp);
			}
		}
	}
	/**
	 * Takes the natural log of the amplitude, shifts it so that 10 uV maps to 0, and divides by a
	 * fixed span. Equal ratios therefore give equal steps, so the guides from 10 to 20 and from
	 * 200 to 400 are the same distance apart.
	 */
	private double calc(double amp)
	{
		double log10 = 2.302585092994046;
		double max = 3.688879454113936;
		double log = Math.log(amp)-log10; /* log10 = log 10.0 */
		log /= max;
		return log;
	}
	
	private double toY(int h, double log)
	{
		double rel = log*(h-1);
		return (h-1)-(int)(rel+0.5);
	}
	
	private void paintMarker(Context2d g, long viewFirstSampleMillis, long viewLastSampleMillis, long markerFirstSampleMillis, long markerLastSampleMillis, int type, double amp)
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

		double y = toY(cntH, calc(amp));
		// The bar is 4 canvas-scale units tall and centred on the amplitude row.
		double h = 4.0*canvasScale;
		y -= h/2;
		g.setFillStyle(getColor(type));
		g.fillRect(x1, y, x2-x1, h);
	}	
}
