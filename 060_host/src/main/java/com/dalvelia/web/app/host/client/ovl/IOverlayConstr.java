package com.dalvelia.web.app.host.client.ovl;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController;
import com.dalvelia.web.app.host.client.vec.Matrix;

/**
 * Implemented by factories which return a new overlay given a JSONObject description.
 */
public interface IOverlayConstr
{
	/**
	 * Builds the overlay for one JSON description; cb lets it remove itself and read display and
	 * page sizes.
	 */
	public IOverlay createOverlay(JSONObject jsonData, IOverlayRemoveCallback cb, GlobalInteractionController contrMenu, RenditionInfo renInfo, Matrix imgLayerZero);

}
