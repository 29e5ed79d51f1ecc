/*
 * Contract for a markup: it creates its visual for a renderer and trafo stack, exposes state
 * tickets and identity, and accepts modify, action, recalibration, delete and visibility calls.
 */
package com.dalvelia.markup.markups;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONObject;

public interface IMarkup {
    public IMarkupVisual createVisual(IRenderer sc, TrafoStack tStack);

    int getStatePixTicket();

    int getStateMetaTicket();

    /**
     * Drops meta and forwards to the two-argument modify, which does nothing by default, so a
     * markup that needs meta must override this form.
     */
    default void modify(int ovlIdx, Point3d modTo, Object meta) {
        this.modify(ovlIdx, modTo);
    }

    default void modify(int ovlIdx, Point3d modTo) {
        // markups may implement
    }

    void action(int ovlIdx, int ptIdx, JSONObject data);

    int getUid();

    String getFrameOfReference();

    String getScopePath();

    void reCalibrate(Matrix4d inv, Matrix4d rescaleTrafo);

    boolean deleteMarkup();

    public MarkupType getMarkupType();

    boolean isMandatoryInSecondaryCapture();

    public void setVisibility(Dmgr dmgr, Anno anno);

    public boolean isVisible();
}
