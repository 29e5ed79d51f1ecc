/*
 * Draws a pattern trend panel with five horizontal bands and adds five toggle buttons, for types 0
 * to 4, to the side controls panel. setBounds first computes the band rows in updateCoords and
 * then stacks the toggles, so paintLabels and paintContent rely on setBounds having run. Each
 * content entry gives a type, begin and end in milliseconds, and a location letter that picks the
 * band. Visibility updates go to the base class and to every toggle, so the buttons follow the
 * shared visibility map.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;

import java.util.ArrayList;

public class TrendPanelPatternLocalization extends TrendPanelPattern
{
	
	
	///////////////////////////////////////////////////////////////////////////
	// Members
	///////////////////////////////////////////////////////////////////////////
	private ArrayList<TrendToggle> toggles = new ArrayList<TrendToggle>();
	
	private int spaceH,
	             hh, ry, sy1, ly, sy2, fy, my, oy, by, 
	             gy;
	
	
	///////////////////////////////////////////////////////////////////////////
	// Ctor
	///////////////////////////////////////////////////////////////////////////
	public TrendPanelPatternLocalization(String uiPath, AbsolutePanel controlsPanel, NeuroTrafo trafo)
	{
		super(uiPath, "Pattern Localization", controlsPanel, trafo);

		addToggle(0, "PD");
		addToggle(1, "RDA");
		addToggle(2, "RDA+S");
		addToggle(3, "RTA");
		addToggle(4, "RAA");
	}
	
	private void addToggle(int type, String lbl)
	{
		// The key is the panel key plus a dot and the type number, so each toggle reads and sends
		// its own entry of the visibility map; its pressed background uses that type's marker
		// colour.
		TrendToggle toggle = new TrendToggle(uiPath, "setTrendVisible", contentKey+"."+type, lbl);
		toggle.setColorDown("#000000");
		toggle.setColorBackDown(getColor(type));
		toggle.setHeight("25px");
		toggles.add(toggle);
		controlsPanel.add(toggle);
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Methods, Event Handlers
	///////////////////////////////////////////////////////////////////////////
	public void updateVisibility(JSONObject visibilityMap)
	{
		super.updateVisibility(visibilityMap);
		
		for(int i=0; i<toggles.size(); i++)
			toggles.get(i).update(visibilityMap);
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
		return 140;
	}
	
	public void setVisible(boolean isVisible)
	{
		super.setVisible(isVisible);
		
		for(int i=0; i<toggles.size(); i++)
			toggles.get(i).setVisible(isVisible);
	}
	
	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		
		updateCoords();
		layoutControls(y);
	}
	
	private void layoutControls(int y)
	{
		// A zero width means the panel has no layout yet, and the button width would go negative,
		// so layout waits for a later setBounds.
		if( controlsPanel.getOffsetWidth() <= 0 ) 
			return;
		
		final int left = 5,
		          butSpaceV = 5,
		          labelH = 20;
		
		// Buttons start one label height below the panel top and are as wide as the panel less 5
		// px on each side, so a 100 px panel gives "90px". Each next button starts below the
		// previous one's rendered height plus a 5 px gap.
		int ty = y + labelH;
		String  tw = (controlsPanel.getOffsetWidth() - (2 * left)) + "px";
		
		
		for(int i=0; i<toggles.size(); i++)
		{
			// Set the widget position
			TrendToggle toggle = toggles.get(i);
			controlsPanel.setWidgetPosition(toggle, left, ty);
			
			// Set the widget width
			toggle.setWidth(tw);
			
			ty += toggle.getOffsetHeight() + butSpaceV;
		}
	}
	
	private void updateCoords()
	{
		// The content height less two gaps is split into five equal bands. With scale 1 and cntH
		// 110, spaceH is 5 and hh is 20, the tops fall at 0, 20, 25, 45, 50, 70 and 90, and the
		// bottom is at 110. Remainder rows from the integer division stay unused.
		spaceH = (int)(5 * trafo.getCanvasScale());
		
		int  h = cntH - 2 * spaceH;
		hh = h / 5;
		
		int  y = 0;
		ry = y; y += hh; 
		sy1 = y; y += spaceH;
		ly = y; y += hh;
		sy2 = y; y += spaceH;
		fy = y; y += hh;
		my = y; y += hh;
		oy = y; y += hh;
		by = y;
		
		// A 'g' marker starts at the frontal band and spans three band heights: frontal, midline
		// and occipital, which touch with no gap.
		gy = fy;
	}
	
	protected void paintLabels(Context2d g)
	{
		super.paintLabels(g);
		
		paintTickAndLine(g, ry);
		paintTick(g, ry + hh / 2.0, "Right");
		paintTickAndLine(g, sy1);
		paintTickAndLine(g, ly);
		paintTick(g, ly + hh / 2.0, "Left");
		paintTickAndLine(g, sy2);
		paintTickAndLine(g, fy);
		paintTick(g, fy + hh / 2.0, "Frontal");
		paintTickAndLine(g, my);
		paintTick(g, my + hh / 2.0, "Midline");
		paintTickAndLine(g, oy);
		paintTick(g, oy + hh / 2.0, "Occipital");
		paintTickAndLine(g, by);
		
		// Each gap strip is filled white from one row under its top line to just above the next
		// band's line, across label and content width.
		g.setFillStyle("#ffffff");
		g.fillRect(0, sy1+1, lblW + cntW, spaceH-1);
		g.fillRect(0, sy2+1, lblW + cntW, spaceH-1);
	}
	
	protected void paintContent(Context2d g, long viewFirstSampleMillis, long viewLastSampleMillis)
	{
		super.paintContent(g, viewFirstSampleMillis, viewLastSampleMillis);
		
		JSONArray content = getContent();
		if(content == null)
			return;
		
		for(int i=0; i<content.size(); i++)
		{
			JSONObject obj = content.get(i).isObject();
			
			int  type = (int) obj.get("t").isNumber().doubleValue();
			// The type indexes the visibility array directly, so it must lie inside it.
			if( !visibleTypes[type] )
				continue;
			
			long begin = (long) obj.get("b").isNumber().doubleValue();
			long end = (long) obj.get("e").isNumber().doubleValue();
			char location = obj.get("l").isString().stringValue().charAt(0);
			
			paintMarker( g, viewFirstSampleMillis, viewLastSampleMillis, begin, end, type, location );
		}
	}
	
	private void paintMarker(Context2d g, long viewFirstSampleMillis, long viewLastSampleMillis, long markerFirstSampleMillis, long markerLastSampleMillis, int type, char location)
	{
		if( ! ((markerFirstSampleMillis < viewLastSampleMillis) && (markerLastSampleMillis >= viewFirstSampleMillis) ) )
			return;  // marker not within viewport
		
		double  canvasScale = trafo.getCanvasScale();
		
		// x is relative to the view start. At scale 1, x1 3.4 and x2 3.6 widen to 3.4 and 4.4 and
		// round to 3 and 4, a one-pixel bar.
		double x1 = trafo.ms2pix(markerFirstSampleMillis - viewFirstSampleMillis);
		double x2 = trafo.ms2pix(markerLastSampleMillis - viewFirstSampleMillis);
		if( (x2-x1) < canvasScale ) x2 = x1 + canvasScale;  // draw at least 1 pixel
		if( x1 < 0 ) x1 = 0;  // marker left of viewport is clipped (leaving at least 1 pixel visible)
		
		// snap the pixels to the pixel grid
		x1 = (int) (x1 + 0.5f);  // (int) (x + 0.5f) = round
		x2 = (int) (x2 + 0.5f);
		
		// paint the marker
		int y = 0;
		int      h = hh;
		// Any other letter leaves y at 0 with one band height, so the marker lands in the first
		// band.
		switch(location)
		{
		case 'r':  y = ry; break;
		case 'l':  y = ly; break;
		case 'f':  y = fy; break;
		case 'm':  y = my; break;
		case 'o':  y = oy; break;
		case 'g':  y = gy; h = hh*3; break;
		}
		
		g.setFillStyle(getColor(type));
		g.fillRect(x1, y, x2-x1, h);
	}
}
