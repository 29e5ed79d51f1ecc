/*
 * Draws a burst-suppression lane with two percentage scales from 40 to 100 %, separated by a white
 * spacer: the top one plots (vburst - vibi) / vburst and the bottom one tibi / (tburst + tibi).
 * Each content entry holds an index, four values, contIdx and suppFlag, and covers 15 seconds from
 * index times 15000 ms. Each entry becomes a pair of short black bars, plus a translucent red
 * full-height band when contIdx is 3 and suppFlag is 1. Three labels in the controls panel are
 * repositioned on each setBounds.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.user.client.ui.AbsolutePanel;

public class TrendPanelBurstSuppression extends TrendPanel
{
	/**
	 * Each entry covers 15 seconds, starting at its index times this value.
	 */
	private static final long MillisPerEntry = 15000;

	private TrendLabel lblAmp;
	private TrendLabel lblBS;
	private TrendLabel lblTime;

	// Line coordinates (exclusive limits).
	private int spaceH;
	/**
	 * Offsets in canvas pixels within the content area; the top scale runs down from topY1, and
	 * the bottom one runs up from botY1, the last content row.
	 */
	private int topY1;
	private int topY2;
	private int sy;
	private int botY1;
	private int botY2;
	private int ch;	// Y range of a single percentage box without text border alone.

	public TrendPanelBurstSuppression(String uiPath, AbsolutePanel controlsPanel, NeuroTrafo trafo)
	{
		super(uiPath, "bursts", "Burst Suppression", controlsPanel, trafo);
		
		lblAmp = addLabel("Amp", "#707070");
		lblBS = addLabel("BS", "#F77878");
		lblTime = addLabel("Time", "#707070");
	}
	
	private TrendLabel addLabel(String txt, String color)
	{
		TrendLabel lbl = new TrendLabel(txt, color);
		controlsPanel.add(lbl);
		return lbl;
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
	public void setVisible(boolean isVisible)
	{
		super.setVisible(isVisible);
		
		lblAmp.setVisible(isVisible);
		lblBS.setVisible(isVisible);
		lblTime.setVisible(isVisible);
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
		if (controlsPanel.getOffsetWidth() <= 0) return;
		
		// Positions are in controls-panel units: Amp sits at the lane's top, BS is centred, and
		// Time is flush with the bottom.
		String tw = (controlsPanel.getOffsetWidth() - 2*Border) + "px";
		
		controlsPanel.setWidgetPosition(lblAmp, Border, y + HeaderHeight);
		lblAmp.setWidth(tw);

		controlsPanel.setWidgetPosition(lblBS, Border,
										y + HeaderHeight + ((int)(cntH / trafo.getCanvasScale())) / 2 - lblBS.getOffsetHeight() / 2);
		lblBS.setWidth(tw);

		controlsPanel.setWidgetPosition(lblTime, Border,
										y + HeaderHeight + ((int)(cntH / trafo.getCanvasScale())) - lblTime.getOffsetHeight());
		lblTime.setWidth(tw);
	}

	/**
	 * E.g. cntH 200 at scale 1 gives spaceH 15 and ch 92, with topY2 and sy at 92, botY1 at 199
	 * and botY2 at 107.
	 */
	private void updateCoords()
	{
		spaceH = (int)(15 * trafo.getCanvasScale());
		
		ch = (cntH - spaceH) / 2;
		
		topY1 = 0;
		topY2 = topY1 + ch;
		sy = topY2;
		botY1 = cntH - 1;
		botY2 = botY1 - ch;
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
		// Both scales start at 40 % at their outer edge and reach 100 % ch rows inward, next to
		// the spacer.
		paintTickAndLine( g, topY1 + toY(ch, 40), null);		
		paintTickAndLine( g, topY1 + toY(ch, 50), "50 %");		
		paintTickAndLine( g, topY1 + toY(ch, 75), "75 %");		
		paintTickAndLine( g, topY1 + toY(ch, 100), "100 %");

		paintTickAndLine( g, botY1 - toY(ch, 40), null);		
		paintTickAndLine( g, botY1 - toY(ch, 50), "50 %");		
		paintTickAndLine( g, botY1 - toY(ch, 75), "75 %");		
		paintTickAndLine( g, botY1 - toY(ch, 100), "100 %");
	}

	@Override
	protected void paintContent(Context2d g,
			long viewFirstSampleMillis, long viewLastSampleMillis)
	{
		super.paintContent(g, viewFirstSampleMillis, viewLastSampleMillis);
		
		JSONArray content = getContent();
		if (content == null) return;
		
		// Paint markers; entries outside the view are skipped in paintMarker.
		for (int i = 0; i < content.size(); i++)
		{
			JSONArray vals = content.get(i).isArray();
			int index = (int)vals.get(0).isNumber().doubleValue();
			long begin = index * MillisPerEntry;
			long end = begin + MillisPerEntry;
			double vburst = vals.get(1).isNumber().doubleValue();
			double vibi = vals.get(2).isNumber().doubleValue();
			double tibi = vals.get(3).isNumber().doubleValue();
			double tburst = vals.get(4).isNumber().doubleValue();
			int contIdx = (int)vals.get(5).isNumber().doubleValue();
			int suppFlag = (int)vals.get(6).isNumber().doubleValue();

			paintMarker(g, viewFirstSampleMillis, viewLastSampleMillis,
						begin, end,
						vburst, vibi, tibi, tburst, contIdx, suppFlag);
		}
	}

	/**
	 * Maps 40..100 % linearly onto 0..h rows, rounded; e.g. h 92 and 75 % give 35/60*92 = 53.7, so
	 * 54.
	 */
	private int toY(int h, double percent)
	{
		percent -= 40;
		percent /= 60;
		return (int)(percent * h + 0.5);
	}
	
	private void paintMarker(Context2d g,
							 long viewFirstSampleMillis, long viewLastSampleMillis,
							 long markerFirstSampleMillis, long markerLastSampleMillis,
							 double vburst, double vibi, double tibi, double tburst,
							 int contIdx, int suppFlag)
	{
		if (markerFirstSampleMillis >= viewLastSampleMillis ||
			markerLastSampleMillis < viewFirstSampleMillis) return;
		
		// Skips entries whose percentages would divide by zero.
		if ((tburst + tibi == 0) ||
			(vburst == 0)) return;
		
		double canvasScale = trafo.getCanvasScale();
		
		double x1 = trafo.ms2pix(markerFirstSampleMillis - viewFirstSampleMillis);
		double x2 = trafo.ms2pix(markerLastSampleMillis - viewFirstSampleMillis);
		
		// A bar is at least one logical pixel wide; its left edge is clamped to 0 and both edges
		// are rounded.
		if ((x2 - x1) < canvasScale) {
			x2 = x1 + canvasScale;
		}
		
		if (x1 < 0) x1 = 0;
		x1 = (int)(x1+0.5);
		x2 = (int)(x2+0.5);
		
		// Highlight full height area when contIdx is 3 and the suppression flag is set.
		if (contIdx == 3 &&
			suppFlag == 1)
		{
			// The band spans both scales and the spacer; alpha is reset afterwards so later
			// drawing is opaque.
			g.setFillStyle("#ff0000");
			g.setGlobalAlpha(0.5);
			g.fillRect(x1, topY1, x2 - x1, botY1 - topY1 + 1);
			g.setGlobalAlpha(1);
		}
		
		// E.g. vburst 40 and vibi 10 give 75 %, and tibi 9 and tburst 3 give 75 %; values are
		// clamped to 40..100 so the bars stay on their scales.
		double vdropPercent = (vburst - vibi) / vburst * 100;
		double tsuppPercent = tibi / (tburst + tibi) * 100;
		
		if (vdropPercent < 40) vdropPercent = 40;
		else if (vdropPercent > 100) vdropPercent = 100;

		if (tsuppPercent < 40) tsuppPercent = 40;
		else if (tsuppPercent > 100) tsuppPercent = 100;
		
		int topY = toY(ch, vdropPercent);
		int botY = toY(ch, tsuppPercent);
		
		g.setFillStyle("#000000");
		// Each value is a 5-row bar centred on its row; with ch 92 and 75 %, the top bar covers
		// rows 52 to 56 and the bottom bar rows 143 to 147.
		g.fillRect(x1, topY1 + topY - 2, x2 - x1, 5);
		g.fillRect(x1, botY1 - botY - 2, x2 - x1, 5);
	}
}
