/*
 * Base for overlays. paint does nothing unless overridden, and the three-argument update drops the
 * rendition info and forwards to an abstract two-argument update that subclasses implement.
 */
package com.dalvelia.web.app.host.client.ovl;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;

/**
 * Base class for overlays.
 */
public abstract class Overlay implements IOverlay
{

	@Override
	public void paint(JSONObject jo, Context2d fb, int width, int height) { }

	@Override
	public void update(JSONObject jo, DelayedPainter dp, RenditionInfo renInfo)
	{
		update(jo, dp);
	}
	public abstract void update(JSONObject jo, DelayedPainter dp);

}
