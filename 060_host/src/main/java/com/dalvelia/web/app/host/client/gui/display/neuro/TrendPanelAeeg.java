/*
 * Draws an amplitude-integrated EEG lane as two stacked traces, right above left, on an axis that
 * is linear up to 10 uV and logarithmic above, topping out at 400 uV. Each content entry [index,
 * lMin, lMax, rMin, rMax] covers 500 ms from index times 500 and becomes a vertical bar from min
 * to max in each trace. On every setBounds the trace offsets are recomputed, and the Right and
 * Left labels in the controls panel are moved to the middle of their traces.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.user.client.ui.AbsolutePanel;

public class TrendPanelAeeg extends TrendPanel
{
	/**
	 * Each content entry covers this many milliseconds, starting at its index times this value.
	 */
	private static final long MillisPerEntry = 500;

	private TrendLabel lblR;
	private TrendLabel lblL;

	// Line cooordinates (exclusive limits).
	private int spaceH;
	/**
	 * Offsets in canvas pixels within the content area: ry is the right trace's top, sy the last
	 * row before the spacer, and ly the left trace's top.
	 */
	private int ry;
	private int sy;
	private int ly;
	private int ch;	// Y range of a single line with axis alone.

	public TrendPanelAeeg(String uiPath, AbsolutePanel controlsPanel, NeuroTrafo trafo)
	{
		super(uiPath, "aeegs", "Amplitude-Integrated EEG", controlsPanel, trafo);
		
		lblR = addLabel("Right");
		lblL = addLabel("Left");
	}
	
	private TrendLabel addLabel(String txt)
	{
		TrendLabel lbl = new TrendLabel(txt, "#343B8F");
		controlsPanel.add(lbl);
		return lbl;
	}
	
	@Override
	public int getMinHeight()
	{
		return 120;
	}
	
	@Override
	public int getMaxHeight()
	{
		return 200;
	}
	
	@Override
	public void setVisible(boolean isVisible)
	{
		super.setVisible(isVisible);
		
		lblR.setVisible(isVisible);
		lblL.setVisible(isVisible);
	}
	
	@Override
	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		updateCoords();
		layoutControls(y);
	}

	private void layoutControls(int y)
	{
		// Skips layout while the controls panel has no width yet.
		if (controlsPanel.getOffsetWidth() <= 0) return;
		
		// Computed in controls-panel units, so canvas-pixel offsets are divided by the scale; each
		// label is centred on the middle of its trace.
		int ty = y + HeaderHeight + ((int)(ch / trafo.getCanvasScale())) / 2 - lblR.getOffsetHeight() / 2;
		String tw = (controlsPanel.getOffsetWidth() - 2*Border) + "px";
		
		controlsPanel.setWidgetPosition(lblR, Border, ty + (int)(ry / trafo.getCanvasScale()));
		lblR.setWidth(tw);

		controlsPanel.setWidgetPosition(lblL, Border, ty + (int)(ly / trafo.getCanvasScale()));
		lblL.setWidth(tw);
	}
	
	/**
	 * E.g. cntH 200 at scale 1 gives spaceH 15 and ch 92: the right trace uses rows 0 to 91, the
	 * spacer starts at 93, and the left trace starts at 107.
	 */
	private void updateCoords()
	{
		spaceH = (int)(15 * trafo.getCanvasScale());
		int h = cntH - spaceH;
		
		ch = h / 2;
		ry = 0;
		ly = ry + ch + spaceH;
		sy = ry + ch;
	}
	
	@Override
	protected void paintLabels(Context2d g)
	{
		super.paintLabels(g);
		
		// Paint spacer between the lines.
		g.setFillStyle("#ffffff");
		g.fillRect(0, sy + 1, lblW + cntW, spaceH - 1);
		
		// Paint ticks.
		g.setFillStyle("#000000");
		// The unlabelled 400 tick maps to row 0, the top of each trace.
		paintTickAndLine(g, ry + toY(ch, calc(0)), "0 uV");
		paintTickAndLine(g, ry + toY(ch, calc(10)), "10 uV");
		paintTickAndLine(g, ry + toY(ch, calc(50)), "50 uV");
		paintTickAndLine(g, ry + toY(ch, calc(200)), "200 uV");
		paintTickAndLine(g, ry + toY(ch, calc(400)), null);

		paintTickAndLine(g, ly + toY(ch, calc(0)), "0 uV");
		paintTickAndLine(g, ly + toY(ch, calc(10)), "10 uV");
		paintTickAndLine(g, ly + toY(ch, calc(50)), "50 uV");
		paintTickAndLine(g, ly + toY(ch, calc(200)), "200 uV");
		paintTickAndLine(g, ly + toY(ch, calc(400)), null);
	}
	
	@Override
	protected void paintContent(Context2d g,
								long viewFirstSampleMillis, long viewLastSampleMillis)
	{
		super.paintContent(g, viewFirstSampleMillis, viewLastSampleMillis);
		
		JSONArray content = getContent();
		if (content == null) return;

		int[] visibleInds = new int[2];
		getVisibleIndexes(viewFirstSampleMillis, viewLastSampleMillis,
						  MillisPerEntry, content, visibleInds);
		int firstVisibleInd = visibleInds[0];
		int lastVisibleInd = visibleInds[1];

		// Paint markers.
		g.setFillStyle("#343B8F");
		for (int i = firstVisibleInd; i <= lastVisibleInd; i++)
		{
			JSONArray vals = content.get(i).isArray();
			int index = (int)vals.get(0).isNumber().doubleValue();
			long begin = index * MillisPerEntry;
			long end = begin + MillisPerEntry;
			double lMin = vals.get(1).isNumber().doubleValue();
			double lMax = vals.get(2).isNumber().doubleValue();
			double rMin = vals.get(3).isNumber().doubleValue();
			double rMax = vals.get(4).isNumber().doubleValue();

			paintMarker(g, viewFirstSampleMillis, viewLastSampleMillis,
						begin, end,
						lMin, lMax, rMin, rMax);
		}
	}
	
	/**
	 * Maps a value to a 0..1 fraction of the axis: linear up to 10, 10*log10 above (which also
	 * yields 10 at 10), then divided by the value at 400; e.g. 50 gives about 0.65 and 200 about
	 * 0.88.
	 */
	private double calc(double val)
	{
		double max = 26.020599913279625;	// 10 * log10(400)
		
		if (val <= 10) {
			val = val;
		}
		else {
			val = 10. * Math.log10(val);
		}
		
		val /= max;
		
		return val;
	}
	
	/**
	 * Turns a fraction into a row, with 0 at the bottom (h-1) and 1 at the top, rounded; e.g. h 92
	 * and 0.65 give 91 - 59 = 32.
	 */
	private double toY(int h, double log)
	{
		double rel = log * (h - 1);
	    
	    return h-1 - (int)(rel + 0.5);
	}

	private void paintMarker(Context2d g,
							 long viewFirstSampleMillis, long viewLastSampleMillis,
							 long markerFirstSampleMillis, long markerLastSampleMillis,
							 double lMin, double lMax, double rMin, double rMax)
	{
		// Skips entries that lie wholly outside the view.
		if (markerFirstSampleMillis >= viewLastSampleMillis ||
			markerLastSampleMillis < viewFirstSampleMillis) return;
		
		double canvasScale = trafo.getCanvasScale();
		
		double x1 = trafo.ms2pix(markerFirstSampleMillis - viewFirstSampleMillis);
		double x2 = trafo.ms2pix(markerLastSampleMillis - viewFirstSampleMillis);
		
		// Keeps each bar at least one logical pixel wide so short entries stay visible when zoomed
		// out; the left edge is clamped to the area and both edges are rounded.
		if ((x2 - x1) < canvasScale) {
			x2 = x1 + canvasScale;
		}
		
		if (x1 < 0) x1 = 0;
		x1 = (int)(x1+0.5);
		x2 = (int)(x2+0.5);
		
		double ry1 = ry + toY(ch, calc(rMin));
		double ry2 = ry + toY(ch, calc(rMax));
		double ly1 = ly + toY(ch, calc(lMin));
		double ly2 = ly + toY(ch, calc(lMax));
		
		// A max maps above its min, so the height is negative and the canvas fills upward from the
		// min row.
		g.fillRect(x1, ry1, x2 - x1, ry2 - ry1 + 1);
		g.fillRect(x1, ly1, x2 - x1, ly2 - ly1 + 1);
	}
}
