/*
 * Holds a view-only quadrant overlay for one display set; all markups from one toggle share a
 * CommonQuadrant. createVisual registers each renderer with that shared state and returns a
 * QuadrantVisual that draws the overlay. action writes common.iterate() into the payload under
 * "cnt". It has no editable geometry: modify and reCalibrate do nothing, both state tickets stay
 * 0, and the type is UserInterface.
 */
package com.dalvelia.med.mammo.markup.quadrant;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.markup.markups.Markup;
import com.dalvelia.markup.markups.MarkupType;
import com.dalvelia.med.mammo.markup.quadrant.internal.CommonQuadrant;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONObject;

public class QuadrantMarkup extends Markup {

    protected CommonQuadrant common;

    public QuadrantMarkup(int uid, String scope, IMarkupLayer layer, CommonQuadrant common) {
        super(uid);

        // Scope is the channel and display set key built by QuadrantMarkupConstr, which is the
        // same key queryMarkup searches under.
        this.scopePath = scope;

        this.common = common;
    }

    public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStackRenderer) {
        common.register(renderer);

        return new QuadrantVisual(this, tStackRenderer);
    }

    public CommonQuadrant getCommon() {
        return common;
    }

    /**
     * The constant 0 means the pixel and meta state tickets never change.
     */
    public int getStatePixTicket() {
        return 0;
    }

    public int getStateMetaTicket() {
        return 0;
    }

    public void modify(int idx, Point3d point) {
    }

    public void action(int xPos, int yPos, JSONObject payload) {
        payload.put("cnt", common.iterate());
    }

    public String getFrameOfReference() {
        return null;
    }

    public void reCalibrate(Matrix4d pa2da, Matrix4d da2pa) {
    }

    public boolean deleteMarkup() {
        return true;
    }

    public MarkupType getMarkupType() {
        return MarkupType.UserInterface;
    }
}
