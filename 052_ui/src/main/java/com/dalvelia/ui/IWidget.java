package com.dalvelia.ui;

import java.util.List;
import java.util.Map;

public interface IWidget {
	
	public final String ExtPt = "com.dalvelia.ui.WidgetProvider";
	
	public void addWidget (IWidget widget);
	public void removeWidget (IWidget widget);
	public List<? extends IWidget> getChildren ();
	
	/**
	 * The descriptor keeps references back into the widget, so updates can find their targets.
	 */
	public WidgetDescr getDescr (); // describes widget and contained data (widgets, framework-specific objects) to allow back-anchored update
	public Map<String,Object> screenCapture (Map<String,Object> param); // capture the contents of this widget
	
	/**
	 * Returns the size the widget needs.
	 */
	public int[] determineSize ();
	
	public void start ();
	public void finish ();

}
