package com.dalvelia.markup.basic.text;

import com.dalvelia.markup.basic.InteractiveMarkup;
import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.json.JSONObject;

/**
 * A simple text object with an optional anchor point. The location of the
 * object in the patient space is determined by the two frame points. 
 */
public class TextMarkup extends InteractiveMarkup {

    /** Text to be displayed. */
    protected String text;

    /** Anchor point position in patient space. */
    protected Point3d ap;

    /** Anchor point position in display space. */
    protected Point2d dispAp;

    /** Flags the anchor point mark as being visible. */
    protected boolean showAp;

    public TextMarkup(int uid, String foR, PatientSpaceTrafo pTrafo, IMarkupLayer layer) {
        super(uid, foR, pTrafo, layer);
    }

    @Override
    public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStackRenderer) {
        return new TextMarkupVisual(this, tStackRenderer);
    }

    @Override
    public void modify(int idx, Point3d point) {

        if (idx < 0) {
            creation(point);
        } else if (point != null) {
            points[idx] = point;
        }
        // The ticket is bumped on every call, even when nothing changed.
        ticket++;
    }

    protected void creation(Point3d point) {

        if (this.points == null) {
            // Both frame points start at the same position; later calls with index 0 or 1 move
            // them apart.
            this.points = new Point3d[2];
            this.points[0] = point;
            this.points[1] = point;
        } else if (point != null) {
            // Only the first frame point is replaced when the array exists; a null point changes
            // nothing.
            this.points[0] = point;
        }
    }

    /** Sets the text value. */
    public void setText(String text) {
        this.text = text;
    }

    /** Returns the text value. */
    public String getText() {
        return text;
    }

    @Override
    public void action(int xPos, int yPos, JSONObject payload) {
        // not implemented
    }

    /** Sets the display space position of the anchor point. */
    public void setDisplaySpaceAnchorPoint(double xAp, double yAp) {
        dispAp = new Point2d(xAp, yAp);
    }

    /** Sets the patient space position of the anchor point. */
    public void setAnchorPoint(Point3d ap) {
        this.ap = ap;
    }

    /** 
     * Returns the position of the anchor point in the patient space in 
     * consideration of the current renderers display size. 
     */
    public Point3d getAnchorPoint(TrafoStack tStack) {

        // A display-space anchor, when set, wins over the patient-space one and is rebuilt for the
        // current display size.
        if (dispAp == null) {
            return ap;
        } else {
            Matrix4d di2pa = tStack.getDisplayToPatient();
            int width = tStack.getDispWidth();
            int height = tStack.getDispHeight();
  
            // The display anchor is taken as fractions of the display, for example 0.5 on a 512
            // pixel width gives x = 255.5.
            Point3d scaledAp = new Point3d((dispAp.x*(width-1)), (dispAp.y*(height-1)), 0);
            // The scaled point lies on the display plane, z = 0, before it is moved into patient
            // space.
            di2pa.transform(scaledAp);
  
            return scaledAp;
        }
    }

    /** Sets the visibility of the anchor point. */
    public void setAnchorPointVisible(boolean showAp) {
        this.showAp = showAp;
    }

    /** Returns true if anchor point is visible else false. */
    public boolean isAnchorPointVisible() {
        return showAp;
    }
    
}
