/*
 * Paints one stacked column for each 15-second content entry. Each column is split into beta,
 * alpha, theta and delta bands whose heights follow the entry's four percentages and whose shade
 * darkens with each band's amplitude. The static palettes are built once from five amplitude
 * steps, and the same steps pick a shade at paint time and draw the legend gradients. paintContent
 * narrows the content to the visible entries and passes each one to paintMarker. setBounds
 * re-stacks the legend labels in the controls panel.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.dom.client.Style;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.user.client.ui.AbsolutePanel;

import java.util.ArrayList;

public class TrendPanelFrequencyBands extends TrendPanel
{
	/**
	 * Each content entry spans this many milliseconds, so entry index n starts at n * 15000 ms.
	 */
	private final static long MillisPerEntry = 15 * 1000;
	
	/**
	 * Five shades per band, one for each amplitude step used by getColor; index 0 is the lightest.
	 */
	private static final String[] ColorsBeta = new String [5];
	private static final String[] ColorsAlpha = new String [5];
	private static final String[] ColorsTheta = new String [5];
	private static final String[] ColorsDelta = new String [5];
	static 
	{
		// These steps match the thresholds in toColor and getColor, so slot i gets the lightness
		// that toColor picks for amps[i].
		int[] amps = new int[]{20,50,100,200,400};
		for ( int i=0;i<ColorsBeta.length;i++) {
			int amp = amps[i];
			ColorsBeta[i] = toColor(210, 94f, amp); 		
			ColorsAlpha[i] = toColor(86, 52f, amp); 		
			ColorsTheta[i] = toColor(32, 94.9f, amp); 		
			ColorsDelta[i] = toColor(258, 94.9f, amp);
		}
	}
	/**
	 * Builds a CSS hsl() string whose lightness falls in five steps, from 86% at an amplitude of
	 * 20 or less to 58% above 200; toColor(210, 94f, 100) gives "hsl(210,94.0%,72.0%)".
	 */
	private static final String toColor(int hue, float sat, int amp) {
		float light;
		if ( amp<=20)
			light = 86;
		else if ( amp<=50)
			light = 79;
		else if ( amp<=100)
			light = 72;
		else if ( amp<=200)
			light = 65;
		else 
			light = 58;				
		return "hsl("+hue+","+sat+"%,"+light+"%)";
	}
	/**
	 * Uses the same thresholds as toColor, so 150 picks index 3. Anything above 200 picks index 4,
	 * and so does NaN, because every comparison with it is false.
	 */
	private static final String getColor(String[] colors, double amp) {
		if ( amp<=20.0)
			return colors[0];
		else if ( amp<=50.0)
			return colors[1];
		else if ( amp<=100.0)
			return colors[2];
		else if ( amp<=200.0)
			return colors[3];
		else 
			return colors[4];			
	}
	private static final String getColorBeta(double amp) {
		return getColor(ColorsBeta, amp);
	}
	private static final String getColorAlpha(double amp) {
		return getColor(ColorsAlpha, amp);
	}
	private static final String getColorTheta(double amp) {
		return getColor(ColorsTheta, amp);
	}
	private static final String getColorDelta(double amp) {
		return getColor(ColorsDelta, amp);
	}
			
	/**
	 * Legend labels in the order they were added, kept so setVisible and layoutControls can reach
	 * every one of them.
	 */
	private ArrayList<TrendLabel> lbls = new ArrayList<>();
	
	public TrendPanelFrequencyBands(String uiPath, AbsolutePanel controlsPanel, NeuroTrafo trafo)
	{
		super(uiPath, "freqs", "Frequency Bands - Stacked Proportions", controlsPanel, trafo);
		// layoutControls stacks the labels top-down in this order, which matches the band order
		// painted from the top of each column.
		addLabel("&beta;",ColorsBeta);
		addLabel("&alpha;",ColorsAlpha);
		addLabel("&theta;",ColorsTheta);
		addLabel("&delta;",ColorsDelta);
		addLabel("0-200 uV",null);
	}

	/**
	 * A palette becomes a hard-stop gradient: with five shades perc is 20, so shade i fills i*20%
	 * to (i+1)*20%. A null palette clears the background instead.
	 */
	private TrendLabel addLabel(String txt, String colors[])
	{
		TrendLabel lbl = new TrendLabel (txt, "");
		if ( colors!=null) {
			String grad = "";
			int perc = 100/colors.length;
			for ( int i=0;i<colors.length;i++) {
				grad += colors[i]+(i*perc)+"%,"+colors[i]+((i+1)*perc)+"%";
				if ( i<colors.length-1)
					grad += ",";
			}
			lbl.getElement().getStyle().setProperty("background", "linear-gradient(to right, "+grad+")");
		}
		else 
			lbl.getElement().getStyle().setProperty("background", "");
		lbl.getElement().getStyle().setColor("#000000");
		lbl.getElement().getStyle().setPaddingTop(3, Style.Unit.PX);
		lbls.add(lbl);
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
		for ( int i=0;i<lbls.size();i++)
			lbls.get(i).setVisible(isVisible);
	}
	@Override
	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		layoutControls(y);
	}
	private void layoutControls(int y)
	{
		// Skipped while the controls panel has no width, since the label width below would come
		// out at -10px or less.
		if ( controlsPanel.getOffsetWidth()<=0)
			return;
		int ty = y+20;
		String tw = ""+(controlsPanel.getOffsetWidth()-10)+"px";
		// The cast binds before the division, so the label height is a fifth of cntH divided by
		// the canvas scale; cntH 200 at scale 2 gives 100 / 5 = 20px.
		String th = ""+(int)(cntH/trafo.getCanvasScale())/5+"px";
		for ( int i=0;i<lbls.size();i++) {
			TrendLabel lbl = lbls.get(i);
			controlsPanel.setWidgetPosition(lbl, 5, ty);
			lbl.setSize(tw, th);
			// Each label starts where the previous one ended, using its rendered height rather
			// than th.
			ty += lbl.getOffsetHeight();
		}
	}
	@Override
	protected void paintLabelsFront(Context2d g)
	{
		super.paintLabelsFront(g);
		
		// Guides at 0, 50 and 100 percent of the column height.
		paintTickAndLine(g, toY(cntH, 0.0), "0 %");
		paintTickAndLine(g, toY(cntH, 0.5), "50 %");
		paintTickAndLine(g, toY(cntH, 1.0), "100 %");
	}
	
	@Override
	protected void paintContent(Context2d g, long viewFirstSampleMillis, long viewLastSampleMillis)
	{
		super.paintContent(g, viewFirstSampleMillis, viewLastSampleMillis);
		
		JSONArray content = getContent();
		if ( content==null)
			return;
		
		int[] visibleInds = new int[2];
		// Fills visibleInds with the first and last content index to draw for this view.
		getVisibleIndexes(viewFirstSampleMillis, viewLastSampleMillis, MillisPerEntry, content, visibleInds);
		int firstVisibleInd = visibleInds[0];
		int lastVisibleInd = visibleInds[1];

		for ( int i=firstVisibleInd;i<=lastVisibleInd;i++)
		{
			// Each entry is an array: the entry index, then the delta, theta, alpha and beta
			// percentages, then the delta, theta, alpha and beta amplitudes.
			JSONArray vals = content.get(i).isArray();
			int index = (int)vals.get(0).isNumber().doubleValue();
			long begin = MillisPerEntry * index;
			long end = begin+MillisPerEntry;
			double df = vals.get(1).isNumber().doubleValue();
			double tf = vals.get(2).isNumber().doubleValue();
			double af = vals.get(3).isNumber().doubleValue();
			double bf = vals.get(4).isNumber().doubleValue();
			double da = vals.get(5).isNumber().doubleValue();
			double ta = vals.get(6).isNumber().doubleValue();
			double aa = vals.get(7).isNumber().doubleValue();
			double ba = vals.get(8).isNumber().doubleValue();
			paintMarker(g, viewFirstSampleMillis, viewLastSampleMillis, begin, end, df, tf, af, bf, da, ta, aa, ba);
		}
	}
	/**
	 * Maps a fraction to a row, with 0 at the bottom row h-1 and 1 at row 0; with h 101, 0.5 gives
	 * 100 - 50 = 50.
	 */
	private double toY(int h, double log)
	{
		double rel = log*(h-1);
		return (h-1)-(int)(rel+0.5);
	}
	
	private void paintMarker(Context2d g, long viewFirstSampleMillis, long viewLastSampleMillis, long markerFirstSampleMillis, long markerLastSampleMillis, double deltaFreq, double thetaFreq, double alphaFreq, double betaFreq, double deltaAmp, double thetaAmp, double alphaAmp, double betaAmp)
	{
		// Slots that lie entirely outside the view are skipped.
		if ( markerFirstSampleMillis>=viewLastSampleMillis || markerLastSampleMillis<viewFirstSampleMillis)
			return;
		
		double canvasScale = trafo.getCanvasScale();

		double x1 = trafo.ms2pix(markerFirstSampleMillis-viewFirstSampleMillis);
		double x2 = trafo.ms2pix(markerLastSampleMillis-viewFirstSampleMillis);
		// Keeps each column at least canvasScale wide, so very short slots still show.
		if ( x2-x1<canvasScale)
			x2 = x1+canvasScale;

		// Clamps the left edge to the canvas, then rounds both edges to whole pixels so that
		// neighbouring columns share exact edges.
		if ( x1<0.0) 
			x1 = 0.0;
		x1 = (int)(x1+0.5);
		x2 = (int)(x2+0.5);

		// Percentages become rounded pixel heights, and beta takes the remainder so the four add
		// up to cntH; cntH 100 with delta 40, theta 25.4 and alpha 20 gives 40, 25, 20 and 15.
		int h1 = (int)(deltaFreq*0.01*cntH+0.5);
		int h2 = (int)(thetaFreq*0.01*cntH+0.5);
		int h3 = (int)(alphaFreq*0.01*cntH+0.5);
		int h4 = cntH-(h1+h2+h3);

		
		// Bands are stacked top-down: beta starts at y 0, followed by alpha and theta, and delta
		// ends at the bottom edge.
		int y = 0; 
		g.setFillStyle(getColorBeta(betaAmp));
		g.fillRect(x1, y, x2-x1, h4);
		y += h4;
		g.setFillStyle(getColorAlpha(alphaAmp));
		g.fillRect(x1, y, x2-x1, h3);
		y += h3;
		g.setFillStyle(getColorTheta(thetaAmp));
		g.fillRect(x1, y, x2-x1, h2);
		y += h2;
		g.setFillStyle(getColorDelta(deltaAmp));
		g.fillRect(x1, y, x2-x1, h1);
	}	
}
