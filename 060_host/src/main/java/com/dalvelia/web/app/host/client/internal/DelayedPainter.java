/*
 * Paints overlays at once and remembers the last overlays and layer, so each later load event it
 * receives repaints them once the loaded content is there.
 */
package com.dalvelia.web.app.host.client.internal;

import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.json.client.JSONArray;
import com.dalvelia.web.app.host.client.gui.IDisplay;

public class DelayedPainter implements LoadHandler
{

	protected IDisplay rd;
	protected JSONArray ovls;
	protected int ovlLayer;
	
	public DelayedPainter(IDisplay rd)
	{
		if(rd==null) return;
		this.rd = rd;
	}
	
	public synchronized void paintOverlays(JSONArray ovls, int ovlLayer)
	{
		rd.paintOverlays(ovls, ovlLayer);
		this.ovls = ovls;
		this.ovlLayer = ovlLayer;
	}
	
	@Override
	public synchronized void onLoad(LoadEvent event)
	{
		// Nothing has been painted yet.
		if(ovls==null) return;
		if(rd==null) return;
		rd.paintOverlays(ovls, ovlLayer);
	}

}
