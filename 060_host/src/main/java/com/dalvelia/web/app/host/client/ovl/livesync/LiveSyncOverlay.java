/*
 * Replays the graphics commands found under the descriptor's "gcs" key. update passes them to
 * GcUtils.prefetch with the delayed painter, and paint draws them on the canvas context at the
 * given width and height. A descriptor without "gcs" turns both into no-ops. Its only widget is an
 * empty panel pinned at zero size to the parent's corner. All mouse checks report no hit, so the
 * overlay only draws.
 */
package com.dalvelia.web.app.host.client.ovl.livesync;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.graphics.GcUtils;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.ovl.Overlay;
import com.dalvelia.web.app.host.client.vec.Matrix;

public class LiveSyncOverlay extends Overlay {

    /**
     * A one-element array returned as-is by getWidgets.
     */
    protected AbsolutePanel[] panel;

    /**
     * The descriptor is not read here; the drawing data arrives only through later update and
     * paint calls.
     */
    public LiveSyncOverlay(JSONObject ovlDescr) {
        panel = new AbsolutePanel[1];
        panel[0] = new AbsolutePanel();
    }
    
    @Override
    public void update(JSONObject ovlDescr, DelayedPainter dp) {
        // GWT's JSONObject.get returns null for a missing key, so this guard keeps isArray from
        // being called on null.
        if (!ovlDescr.containsKey("gcs")) return;
        GcUtils.prefetch(dp, ovlDescr.get("gcs").isArray());
    }

    @Override
    public void paint(JSONObject ovlDescr, Context2d gc, int width, int height) {
        // The same guard applies at paint time, because paint receives its own descriptor
        // argument.
        if (!ovlDescr.containsKey("gcs")) return;
        GcUtils.paint(gc, ovlDescr.get("gcs").isArray(), width, height);
    }
    
    @Override
    public Widget[] getWidgets() {
        return panel;
    }
    
    @Override
    public void resize(AbsolutePanel parent, int width, int height) {
        // The width and height arguments are unused; the panel stays at zero size.
        parent.setWidgetPosition(panel[0], 0, 0);
        panel[0].setWidth("0px");
        panel[0].setHeight("0px");
    }

    /*
     * @see com.dalvelia.web.app.host.client.ovl.Overlay#updateProperties(com.google.gwt.json.client.JSONObject)
     */
    @Override
    public void updateProperties(JSONObject info) {
        // ignore
    }
    
    /*
     * @see com.dalvelia.web.app.host.client.ovl.Overlay#checkOverlayMouseDown(int, int, int, com.dalvelia.web.app.host.client.vec.Matrix)
     */
    @Override
    public boolean checkOverlayMouseDown(int xPos, int yPos, int button, Matrix lo2di) {
      // No hit-testing is done here; the same holds for move and up below.
      return false;
    }

    /*
     * @see com.dalvelia.web.app.host.client.ovl.Overlay#checkOverlayMouseMove(int, int, com.dalvelia.web.app.host.client.vec.Matrix)
     */
    @Override
    public boolean checkOverlayMouseMove(int xPos, int yPos, Matrix lo2di) {
      return false;
    }
    
    /*
     * @see com.dalvelia.web.app.host.client.ovl.Overlay#checkOverlayMouseUp(int, int, int, com.dalvelia.web.app.host.client.vec.Matrix)
     */
    @Override
    public boolean checkOverlayMouseUp(int xPos, int yPos, int button, Matrix lo2di) {
      return false;
    }

    /*
     * @see com.dalvelia.web.app.host.client.ovl.Overlay#checkOverlayMouseHover(int, int, com.dalvelia.web.app.host.client.vec.Matrix)
     */
    @Override
    public String checkOverlayMouseHover(int xPos, int yPos, Matrix lo2di) {
      return null;
    }

}
