/*
 * Base class for pattern trends. It holds a five-entry colour table indexed by pattern type and a
 * per-type visibility flag; updateVisibility refreshes the flags from the map, and subclasses
 * check them while painting.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;

public abstract class TrendPanelPattern extends TrendPanel
{
	private static final String[] Colors = new String[]{ "#51c8fb", "#8451fb", "#db51fb", "#fbab51", "#acd477"};		
	/**
	 * Valid types are 0 to 4; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static final String getColor(int type) { 
		return Colors[type]; 
	}
	
	protected boolean[] visibleTypes = new boolean[5];

	public TrendPanelPattern(String uiPath, String title, AbsolutePanel controlsPanel, NeuroTrafo trafo)
	{
		super(uiPath, "patterns", title, controlsPanel, trafo);
	}
	
	@Override
	public void updateVisibility(JSONObject visibilityMap)
	{
		super.updateVisibility(visibilityMap);
		for ( int i=0;i<visibleTypes.length;i++)
			visibleTypes[i] = visibilityMap.get(contentKey+"."+i).isBoolean().booleanValue();
	}	
}
