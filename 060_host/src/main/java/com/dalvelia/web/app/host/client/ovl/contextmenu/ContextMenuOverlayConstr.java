/*
 * Lets the overlay factory build a ContextMenuOverlay; each call returns a new instance and passes
 * every argument through unchanged.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.ovl.IOverlay;
import com.dalvelia.web.app.host.client.ovl.IOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.IOverlayRemoveCallback;
import com.dalvelia.web.app.host.client.vec.Matrix;

public class ContextMenuOverlayConstr implements IOverlayConstr {

	/**
	 * creates and returns a ContextMenuOverlay from its JSON description
	 */	
	@Override
	public IOverlay createOverlay(JSONObject ovlDescr, IOverlayRemoveCallback callback, GlobalInteractionController controller,
			RenditionInfo renInfo, Matrix da2di){
		// Any exception from the constructor, such as a missing required key, reaches the caller.
		return new ContextMenuOverlay(ovlDescr, callback, controller, renInfo, da2di);
	}
	
}
