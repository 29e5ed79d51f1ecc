/*
 * Extends the renderer state with a cropping box that is created on demand from the state's
 * transformation stack, and with a link to the volume renderer that is told about each cropping
 * box passed to setCroppingBox. Blending gives this state a box of its own when either neighbour
 * has one and then blends the boxes by the parameter. A clone gets its own copy of the box but no
 * renderer link.
 */
package com.dalvelia.renderer.vol;

import com.dalvelia.renderer.IBlendingDescr;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.vol.cropping.CroppingBox;

/*
 * represents specific RendererState for supporting a transformation stack and cropping capabilities
 */
public class RendererStateVolume extends RendererState {

    protected CroppingBox croppingBox;
    protected VolumeRenderer<RendererStateVolume> volRen;

    // set volume renderer for updates of cropping boxes
    public void setUpdateTarget(VolumeRenderer<RendererStateVolume> volumeRenderer) {
        volRen = volumeRenderer;
    }

    // get the cropping box as requested before
    public CroppingBox getCroppingBox() {
        // Created on first access, so callers of this getter always receive a box.
        if (croppingBox == null)
            croppingBox = new CroppingBox(tStack);
        return croppingBox;
    }

    // set the cropping box as requested before
    public void setCroppingBox(CroppingBox croppingBox) {
        this.croppingBox = croppingBox;
        // Recalculated before the renderer is notified, so updateCroppingBox only ever sees a box
        // on which recalc has already run.
        croppingBox.recalc();
        if (volRen != null)
            volRen.updateCroppingBox(croppingBox);
    }

    @Override
    public void blend(RendererState prev, RendererState next, RendererState prevPrev, RendererState nextNext,
                      double param, IBlendingDescr blendingDescr) {
        super.blend(prev, next, prevPrev, nextNext, param, blendingDescr);
        final CroppingBox pCrop = ((RendererStateVolume) prev).croppingBox;
        final CroppingBox nCrop = ((RendererStateVolume) next).croppingBox;
        // A box is created only when at least one neighbour has one; it is built from the previous
        // state's stack, not this state's.
        if (croppingBox == null && (pCrop != null || nCrop != null)) {
            croppingBox = new CroppingBox(prev.getTrafoStack());
        }
        if (croppingBox != null)
            croppingBox.blend(((RendererStateVolume) prev).croppingBox, ((RendererStateVolume) next).croppingBox, param);
    }

    @Override
    public RendererStateVolume clone() {
        try {
            RendererStateVolume c = (RendererStateVolume) super.clone();
            c.croppingBox = croppingBox != null ? croppingBox.clone() : null;
            // The clone notifies no renderer until setUpdateTarget is called on it.
            c.volRen = null;
            return c;
        } catch (Exception e) {
            return null;
        }
    }
}
