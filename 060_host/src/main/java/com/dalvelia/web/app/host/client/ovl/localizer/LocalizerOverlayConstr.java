/*
 * A factory that passes all five arguments to LocalizerOverlay's constructor, giving a new overlay
 * on each call. That constructor reads "id" and builds both actions through ActionFactory with the
 * rendition info. It does not use the callback, controller or matrix.
 */
package com.dalvelia.web.app.host.client.ovl.localizer;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.ovl.IOverlay;
import com.dalvelia.web.app.host.client.ovl.IOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.IOverlayRemoveCallback;
import com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController;
import com.dalvelia.web.app.host.client.vec.Matrix;

public class LocalizerOverlayConstr implements IOverlayConstr {

    public LocalizerOverlayConstr() {}

    /*
     * @see com.dalvelia.web.app.host.client.ovl.IOverlayConstr#createOverlay(com.google.gwt.json.client.JSONObject, com.dalvelia.web.app.host.client.ovl.IOverlayRemoveCallback, com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController, com.dalvelia.web.app.host.client.gui.RenditionInfo, com.dalvelia.web.app.host.client.vec.Matrix)
     */
    @Override
    public IOverlay createOverlay(JSONObject ovlDescr, IOverlayRemoveCallback callback, GlobalInteractionController controller, RenditionInfo renInfo, Matrix da2di) {
        // Each overlay built here gets its own pair of actions, so the payload and destinations
        // are not shared between overlays.
        return new LocalizerOverlay(ovlDescr, callback, controller, renInfo, da2di);
    }

}
