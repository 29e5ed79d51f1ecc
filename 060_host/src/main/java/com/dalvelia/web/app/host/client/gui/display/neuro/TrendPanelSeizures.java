/*
 * Draws a fixed 40 px seizure strip, where each content entry is a full-height coloured bar
 * between its begin and end times. updateVisibility fills visibleTypes from a list of selection
 * entries, and paintContent reads that array, so updateVisibility must run before any content is
 * painted. An entry is drawn when any of its types is visible, and it is coloured by its first
 * listed type.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;

public class TrendPanelSeizures extends TrendPanel
{
	
	
	///////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////
	private static final String[] Colors = new String[] {
		"#FF7800",
		"#FFAA00",
		"#646464",
		"#960000",
	};
	private static final String ColorDefault = "#FF00FF";
	/**
	 * Types outside the colour table, including negative ones, get the default colour.
	 */
	public static final String getColor(int type)
	{
		return type>=0 && type<Colors.length ? Colors[type] : ColorDefault;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Member
	///////////////////////////////////////////////////////////////////////////
	protected boolean[]  visibleTypes;

	
	///////////////////////////////////////////////////////////////////////////
	// Ctor
	///////////////////////////////////////////////////////////////////////////
	public TrendPanelSeizures(String uiPath, AbsolutePanel controlsPanel, NeuroTrafo trafo)
	{
		super(uiPath, "seizures", "Seizures", controlsPanel, trafo);
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Methods, Event Handlers
	///////////////////////////////////////////////////////////////////////////
	public void updateVisibility(JSONArray selected)
	{
		// The array is only reallocated when the entry count changes, so flags not set below keep
		// their earlier values. Its length is the number of entries, so every type must be smaller
		// than that count.
		if( (visibleTypes == null) || (visibleTypes.length != selected.size()) ) 
			visibleTypes = new boolean[ selected.size() ];
		
		boolean allTypesSel = false;
		for(int i=0; i<selected.size(); i++)
		{
			JSONObject obj = selected.get(i).isObject();
			
			boolean sel = obj.get("sel").isBoolean().booleanValue();
			// The number is a character code, so 48 gives '0'.
			char    idPrefix = (char)((int) obj.get("idPrefix").isNumber().doubleValue());
			int     type = (int) obj.get("type").isNumber().doubleValue();
			
			// A selected '0' entry ends the scan and turns on every type. An unselected '0' entry,
			// or any prefix other than '0' and '1', changes nothing.
			if( (idPrefix=='0') && sel )
			{
				allTypesSel = true;
				break;
			}
			else if( idPrefix=='1' )
			{
				// Only '1' entries set a single type's flag.
				visibleTypes[type] = sel;
			}
		}
		
		if( allTypesSel )
		{
			for(int i=0; i<visibleTypes.length; i++)
				visibleTypes[i] = true;
			return;
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Methods, Display
	///////////////////////////////////////////////////////////////////////////
	public int getMinHeight()
	{
		return 40;
	}
	
	public int getMaxHeight()
	{
		return 40;
	}
	
	protected void paintLabels(Context2d g)
	{
		super.paintLabels(g);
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
			
			// The loop stops at the first visible type, but the colour always comes from the first
			// listed type. With t = [2, 0] and only type 0 visible, the bar gets type 2's colour.
			// An empty type list is never drawn.
			int     firstType = -1;
			boolean isVisible = false;
			
			JSONArray types = obj.get("t").isArray();
			for(int j=0; j<types.size(); j++)
			{
				int type = (int) types.get(j).isNumber().doubleValue();
				
				if( j == 0 ) {
					firstType = type;
				}
				if( visibleTypes[type] ) {
					isVisible = true;
					break;
				}
			}
			if( !isVisible ) continue;
			
			long begin = (long) obj.get("b").isNumber().doubleValue();
			long end = (long) obj.get("e").isNumber().doubleValue();
			
			paintMarker( g, viewFirstSampleMillis, viewLastSampleMillis, begin, end, firstType );
		}
	}
	
	private void paintMarker(Context2d g, long viewFirstSampleMillis, long viewLastSampleMillis, long markerFirstSampleMillis, long markerLastSampleMillis, int type)
	{
		// Same viewport test, minimum width, clipping and rounding as the other marker panels.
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
		g.setFillStyle(getColor(type));
		g.fillRect(x1, 0, x2-x1, cntH);
	}
	
}
