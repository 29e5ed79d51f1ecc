/*
 * A factory that ignores all five of its arguments and returns a new FocusUiOverlay each time, so
 * each overlay it yields is set up the same way.
 */
package com.dalvelia.web.app.host.client.ovl.focus;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.ovl.IOverlay;
import com.dalvelia.web.app.host.client.ovl.IOverlayConstr;
import com.dalvelia.web.app.host.client.ovl.IOverlayRemoveCallback;
import com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController;
import com.dalvelia.web.app.host.client.vec.Matrix;

public class FocusUiOverlayConstr implements IOverlayConstr {

    public FocusUiOverlayConstr() {}

    /*
     * @see com.dalvelia.web.app.host.client.ovl.IOverlayConstr#createOverlay(com.google.gwt.json.client.JSONObject, com.dalvelia.web.app.host.client.ovl.IOverlayRemoveCallback, com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController, com.dalvelia.web.app.host.client.gui.RenditionInfo, com.dalvelia.web.app.host.client.vec.Matrix)
     */
    @Override
    public IOverlay createOverlay(JSONObject ovlDescr, IOverlayRemoveCallback callback, GlobalInteractionController controller, RenditionInfo renInfo, Matrix da2di) {
        // A fresh instance on each call, so no panel or state is shared between the overlays
        // created here.
        return new FocusUiOverlay();
    }

}
