/*
 * A factory that makes a new LiveSyncOverlay on each call. It passes on only the descriptor and
 * drops the callback, controller, rendition info and matrix.
 */
package com.dalvelia.web.app.host.client.ovl.livesync;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.ovl.IOverlay;
import com.dalvelia.web.app.host.client.ovl.IOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.IOverlayRemoveCallback;
import com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController;
import com.dalvelia.web.app.host.client.vec.Matrix;

public class LiveSyncOverlayConstr implements IOverlayConstr {

    public LiveSyncOverlayConstr() {}

    /*
     * @see com.dalvelia.web.app.host.client.ovl.IOverlayConstr#createOverlay(com.google.gwt.json.client.JSONObject, com.dalvelia.web.app.host.client.ovl.IOverlayRemoveCallback, com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController, com.dalvelia.web.app.host.client.gui.RenditionInfo, com.dalvelia.web.app.host.client.vec.Matrix)
     */
    @Override
    public IOverlay createOverlay(JSONObject ovlDescr, IOverlayRemoveCallback callback, GlobalInteractionController controller, RenditionInfo renInfo, Matrix da2di) {
        // The constructor ignores the descriptor too, so content comes only from the later update
        // and paint calls.
        return new LiveSyncOverlay(ovlDescr);
    }

}
