/*
 * Switches between three zoom modes chosen by a button payload. Each mode sets a zoom mode on the
 * img.zoom view and a fit mode on the scale-to-fit view. When the fit mode actually changes, the
 * zoom factor is reset to 1 and the stack update is reported as Linked.
 */
package com.dalvelia.renderer.img.interaction.zoom;

import com.dalvelia.renderer.img.trafo.scaletofit.ScaleToFit;
import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;

import org.json.JSONObject;

public class ZoomModeHandler extends InteractionHandler {

    protected ITrafoStackProvider ren;
    protected TrafoStack tStack;
    protected String chan;
    protected int dsNr;
    protected ImageSpaceZoom imgZoom;
    protected ScaleToFit imgScale;

    public ZoomModeHandler(ITrafoStackProvider ren, String chan, int dsNr) {
        this.ren = ren;
        this.tStack = ren.getTrafoStack();
        this.chan = chan;
        this.dsNr = dsNr;
    }
    
    @Override
    protected boolean initialize() {
        // Scale-to-fit views are tried in order: image, then volume, then volume MPR.
        // Initialization fails unless both the zoom view and one scale-to-fit view exist.
        imgZoom = (ImageSpaceZoom) tStack.createTrafoView("img.zoom");
        imgScale = (ScaleToFit) tStack.createTrafoView("img.scaletofit");
        if (imgScale == null) {
            imgScale =  (ScaleToFit) tStack.createTrafoView("vol.scaletofit");
        }
        if (imgScale == null) {
            imgScale =  (ScaleToFit) tStack.createTrafoView("vol.mpr.scaletofit");
        }
        if (imgZoom != null && imgScale != null) {
            return true; 
        }
        return false;
    }
    
    @Override
    protected Update handleSingle(JSONObject o) {
        if (o.has("payload") && o.get("payload") != null) {
            // Parsing the payload's string form accepts it whether it arrives as a JSON object or
            // as a JSON text.
            JSONObject p = new JSONObject(o.get("payload").toString());
            String mode = p.getString("mode");
            boolean changed = false;
            if ("Pix".equals(mode)) {
                imgZoom.setZoomMode(ImageSpaceZoom.ModeInt);
                changed = imgScale.setFitMode(ScaleToFit.ModePix, chan, dsNr);
            }
            else if ("True".equals(mode)) {
                imgZoom.setZoomMode(2);
                changed = imgScale.setFitMode(ScaleToFit.ModeTru, chan, dsNr);
            }
            else { // default free mode
                imgZoom.setZoomMode(ImageSpaceZoom.ModeFree);
                changed = imgScale.setFitMode(ScaleToFit.ModeFit, chan, dsNr);
            }
            if (changed) {
                // The factor is reset only when the fit mode really changed; otherwise nothing is
                // updated.
                imgZoom.setZoomFactor(1.0);
                ren.tStackUpdated();
                return Update.Linked;
            } else {
                return Update.None;
            }
        }
        return Update.None;
    }
}
