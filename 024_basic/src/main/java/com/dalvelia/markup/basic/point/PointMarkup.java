package com.dalvelia.markup.basic.point;

import com.dalvelia.markup.basic.InteractiveMarkup;
import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Point3d;

import org.json.JSONObject;

/**
 * Simple point markup object.
 * See {@link PointMarkupVisual} for the basic visualization of this object.
 * @see PointMarkupDcmConstr 
 */
public class PointMarkup extends InteractiveMarkup {

    public PointMarkup(int uid, String foR, PatientSpaceTrafo pTrafo, IMarkupLayer layer) {
        super(uid, foR, pTrafo, layer);
    }

    /** {@inheritDoc} */
    @Override
    public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStack) {
        return new PointMarkupVisual(this, tStack);
    }

    /**
     * Modifies the point coordinates. A negative {@code idx} creates the
     * point or replaces the first point of the existing markup object.
     * 
     * @param idx  index of the point to be modified
     * @param point position of the modified point
     */
    @Override
    public void modify(int idx, Point3d point) {

        // A negative index never indexes the array; it routes to creation, which allocates the
        // single-point array on first use.
        if (idx < 0) {
            creation(point);
        } else if (point != null) {
            // A non-negative index is written as given, so any index other than 0 is out of range
            // for the one-element array.
            this.points[idx] = point;
        }
        // The ticket is bumped on every call, even when a null point left the coordinates
        // unchanged.
        ticket++;
    }

    /** {@inheritDoc} */
    protected void creation(Point3d point) {

        // The first call allocates the array even for a null point, leaving a one-element array
        // that holds null.
        if (this.points == null) {
            this.points = new Point3d[1];
            this.points[0] = point;  
        } else if (point != null) {
            // Once the array exists, a null point keeps the previous position.
            this.points[0] = point;
        }
    }

    @Override
    public void action(int xPos, int yPos, JSONObject payload) {
        // not implemented
    }
}
