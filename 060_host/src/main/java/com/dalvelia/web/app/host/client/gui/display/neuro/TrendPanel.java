/*
 * Base for one canvas trend lane: it holds the lane's title, the JSON array found under its
 * content key, a progress time and an optional error text. setBounds scales logical bounds into
 * canvas pixels and splits them into a header, a label column and a content area. paint then
 * shades progress, draws the title, labels, content and front labels in turn, and overlays any
 * error. Subclasses fill in paintLabels, paintContent and paintLabelsFront and may change the
 * height range that adjustHeight enforces.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.Context2d.TextAlign;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;

import java.util.HashMap;

public abstract class TrendPanel
{
	/**
	 * Layout sizes are in logical units; setBounds, the fonts and the tick inset multiply them by
	 * the trafo's canvas scale.
	 */
	protected static final int Border = 5;
	protected static final int HeaderHeight = 20;
	protected static final int HeaderFontHeight = 14;
	protected static final int FooterHeight = 5;
	
	public static final int LabelWidth = 75;
	protected static final int LabelFontHeight = 8;
	
	protected String uiPath;
	protected String contentKey;
	protected AbsolutePanel controlsPanel;
	protected NeuroTrafo trafo;
	
	private String title;
	private JSONArray content;
	protected long progressMillis;
	protected String error;
	
	/**
	 * Bounds in canvas pixels, set by setBounds: the whole panel, the label column, and the
	 * content area to the right of it.
	 */
	private int x, y, w, h;
	protected int lblX, lblY, lblW, lblH;
	protected int cntX, cntY, cntW, cntH;
	protected boolean isVisible = true;
	
	private int headerFontH;
	private String headerFont;
	private int labelFontH;
	private String labelFont;
	
	public TrendPanel(String uiPath, String contentKey,
					  String title,
					  AbsolutePanel controlsPanel,
					  NeuroTrafo trafo)
	{
		this.uiPath = uiPath;
		this.contentKey = contentKey;
		
		this.title = title;
		
		this.controlsPanel = controlsPanel;
		this.trafo = trafo;
		
		headerFontH = (int)(HeaderFontHeight * trafo.getCanvasScale());
		headerFont = "small-caps " + headerFontH + "px Arial";
		
		labelFontH = (int)(LabelFontHeight * trafo.getCanvasScale());
		labelFont = "small-caps " + labelFontH + "px Arial";
	}
	
	public int getMinHeight()
	{
		return 50;
	}
	
	public int getMaxHeight()
	{
		return 5000;
	}
	
	/**
	 * Clamps into the subclass's range; the minimum is applied first, so the base range turns 30
	 * into 50 and 6000 into 5000.
	 */
	public int adjustHeight(int h)
	{
		h = Math.max(h, getMinHeight());
		h = Math.min(h, getMaxHeight());
		return h;
	}
	
	public boolean isVisible()
	{
		return isVisible;
	}
	
	public void setVisible(boolean isVisible)
	{
		this.isVisible = isVisible;
	}
	
	/**
	 * Takes logical units and stores scaled canvas pixels; e.g. scale 2 and h 100 give header 40
	 * and footer 10, so the label and content areas below the header are 200 - 40 - 10 = 150 high.
	 */
	public void setBounds(int x, int y, int w, int h)
	{
		double canvasScale = trafo.getCanvasScale();
		int headerH = (int)(HeaderHeight * canvasScale);
		int footerH = (int)(FooterHeight * canvasScale);
		int labelW = (int)(LabelWidth * canvasScale);
		
		x = (int)(x * canvasScale);
		y = (int)(y * canvasScale);
		w = (int)(w * canvasScale);
		h = (int)(h * canvasScale);
		
		this.x = x; this.y = y; this.w = w; this.h = h;
		
		this.lblX = x; this.lblY = y + headerH;
		this.lblW = labelW; this.lblH = h - headerH - footerH;
		
		this.cntX = lblX + lblW; this.cntY = y + headerH;
		this.cntW = w - cntX; this.cntH = h - headerH - footerH;
	}
	
	public void paint(Context2d g,
					  long viewFirstSampleMillis, long viewLastSampleMillis)
	{
		g.setFillStyle("#f0f0f0");
		
		// Shades the content area from its left edge up to the progress time, clamped to the
		// area's width; nothing is drawn when progress lies before the view.
		double progressPixels = trafo.ms2pix(progressMillis-viewFirstSampleMillis);
		progressPixels = Math.min(progressPixels, cntW);
		progressPixels = Math.max(progressPixels, 0);
		if (progressPixels > 0) {
			g.fillRect(cntX, cntY, progressPixels, cntH);
		}
		
		// Each part is drawn with the origin moved to its own area and moved back afterwards, so
		// subclasses draw in area-relative coordinates. The front labels come after the content,
		// so the content cannot cover them.
		g.translate(x, y);
		paintTitle(g);
		g.translate(-x, -y);
		
		g.translate(lblX, lblY);
		paintLabels(g);
		g.translate(-lblX, -lblY);
		
		g.translate(cntX, cntY);
		paintContent(g, viewFirstSampleMillis, viewLastSampleMillis);
		g.translate(-cntX, -cntY);
		
		g.translate(lblX, lblY);
		paintLabelsFront(g);
		g.translate(-lblX, -lblY);
		
		if (error != null && error.length() > 0)
		{
			// The red error band covers the content to the right of the progress shade. The
			// message baseline sits a third of the header font below the vertical middle, so the
			// text looks centred.
			double errorPixels = cntW - progressPixels;
			g.setFillStyle("#a00000");
			double errorX = cntX + progressPixels;
			g.fillRect(errorX, cntY, errorPixels, cntH);
			
			g.setFillStyle("#ffffff");
			g.setFont(headerFont);
			g.setTextAlign(TextAlign.LEFT);
			
			g.fillText(error, errorX + 5*trafo.getCanvasScale(), cntY + cntH / 2. + headerFontH / 3.);			
		}
	}

	private void paintTitle(Context2d g)
	{
		int headerH = (int)(HeaderHeight * trafo.getCanvasScale());
	
		g.setFillStyle("#000000");
		g.setFont(headerFont);
		g.setTextAlign(TextAlign.LEFT);
		
		g.fillText(title, lblX + lblW, headerH - (int)(5 * trafo.getCanvasScale()));
	}
	
	/**
	 * Only sets the label style; subclasses call this before drawing their ticks, which rely on
	 * the right alignment.
	 */
	protected void paintLabels(Context2d g)
	{
		g.setFillStyle("#000000");
		g.setFont(labelFont);
		g.setTextAlign(TextAlign.RIGHT);
	}
	
	protected void paintLabelsFront(Context2d g)
	{
		g.setFillStyle("#000000");
		g.setFont(labelFont);
		g.setTextAlign(TextAlign.RIGHT);
	}
	
	protected void paintContent(Context2d g,
								long viewFirstSampleMillis, long viewLastSampleMillis)
	{
	}
	
	protected void paintTick(Context2d g, double y) {
		paintTickAndLine(g, y, false, null);
	}

	protected void paintTick(Context2d g, double y, String lbl) {
		paintTickAndLine(g, y, false, lbl);
	}

	protected void paintTickAndLine(Context2d g, double y) {
		paintTickAndLine(g, y, true, null);
	}

	protected void paintTickAndLine(Context2d g, double y, String lbl) {
		paintTickAndLine(g, y, true, lbl);
	}

	/**
	 * Draws in label-area coordinates: a 1-pixel grey mark that starts one inset left of the label
	 * column's right edge and, when paintLine is set, runs across the content width. An optional
	 * text ends one and a half insets left of that edge.
	 */
	protected void paintTickAndLine(Context2d g, double y, boolean paintLine, String lbl)
	{
		double inset = 5 * trafo.getCanvasScale();
		
		g.setFillStyle("#d0d0d0");
		g.fillRect(lblW - inset, y, inset + (paintLine ? cntW : 0), 1);
		
		if (lbl != null)
		{
			g.setFillStyle("#000000");
			
			// Center line with font baseline. 
			double halfFontH = labelFontH/3;
			double ty = y + halfFontH;
			
			g.fillText(lbl, lblW - inset*1.5, ty);
		}
	}
	
	protected JSONArray getContent() {
		return content;
	}
	
	/**
	 * A key absent from the map leaves content null, and the subclasses then paint no data.
	 */
	public void setContent(HashMap<String, JSONArray> contentMap,
						   long progressMillis)
	{
		this.content = contentMap.get(contentKey);
		this.progressMillis = progressMillis;
	}
	
	public void setError(String error) {
		this.error = error;
	}
	
	public void updateVisibility(JSONObject visibilityMap) {
		setVisible(visibilityMap.get(contentKey).isBoolean().booleanValue());
	}
	
	public void updateVisibility(JSONArray selected) {
	}
	
	/**
	 * The base version ignores the view and returns the full range; an empty array gives 0 and -1,
	 * so callers' loops run zero times.
	 */
	protected void getVisibleIndexes(long viewFirstSampleMillis, long viewLastSampleMillis,
									 long millisPerEntry, JSONArray content, int[] inds)
	{
		int firstVisibleInd = 0;
		int lastVisibleInd = content.size() - 1;
		
		inds[0] = firstVisibleInd;
		inds[1] = lastVisibleInd;
	}
}
