/*
 * Factory that turns an overlay description, its remove callback, the interaction controller, the
 * rendition info and the data-to-display matrix into an MPRPlaneOverlay, passing every argument
 * through as it is.
 */
package com.dalvelia.web.app.host.client.ovl.mprplane;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.ovl.IOverlay;
import com.dalvelia.web.app.host.client.ovl.IOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.IOverlayRemoveCallback;
import com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController;
import com.dalvelia.web.app.host.client.vec.Matrix;

public class MPRPlaneOverlayConstr implements IOverlayConstr {

	@Override
	public IOverlay createOverlay(JSONObject ovlDescr, IOverlayRemoveCallback callback, GlobalInteractionController controller, RenditionInfo renInfo, Matrix da2di) {
		// No check happens here; the overlay constructor gets the raw description.
		return new MPRPlaneOverlay(ovlDescr, callback, controller, renInfo, da2di);
	}

}
