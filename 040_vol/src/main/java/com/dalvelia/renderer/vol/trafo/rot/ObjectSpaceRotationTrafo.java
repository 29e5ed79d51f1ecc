/*
 * Rotates the volume about a movable center using two matrices. accumulatedRotation holds
 * rotations made about earlier centers, and currentRotation holds the one about the present
 * center. getMatrix appends current, then accumulated, to the incoming matrix. Changing the center
 * commits current into accumulated, so setRotationCenter must precede setRotationMatrix; ticket is
 * raised on each change.
 */
package com.dalvelia.renderer.vol.trafo.rot;

import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.MatrixFormatter;
import com.dalvelia.renderer.trafo.Trafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class ObjectSpaceRotationTrafo extends Trafo {

    /**
     * Rotation center in object space.
     */
    protected Point3d rotCenter = new Point3d();

    /**
     * Rotation center before affine transformations are applied.
     */
    protected Point3d rotCenterPreMul = new Point3d();

    protected Matrix4d currentRotation = new Matrix4d();
    /**
     * Product of all rotations committed by center changes; identity after construction and reset.
     */
    protected Matrix4d accumulatedRotation;
    /**
     * Last matrix passed to setRotationMatrix, held by reference without the center translation;
     * null until that first call, and read by blend in neighbouring views.
     */
    protected Matrix4d rotation;

    public ObjectSpaceRotationTrafo(String id) {
        super(id);
        currentRotation.setIdentity();
        accumulatedRotation = new Matrix4d();
        accumulatedRotation.setIdentity();
    }

    public ITrafoView createTrafoView(TrafoStack stack) {
        return new ObjectSpaceRotation(this, stack);
    }

    /**
     * Call this to change frame of reference. Call BEFORE you modify the rotation part.
     */
    public void setRotationCenter(Point3d center, Point3d centerPreMul) {
        // An unchanged center does nothing, so repeated calls keep currentRotation replaceable
        // instead of committing it.
        if (rotCenter.x != center.x || rotCenter.y != center.y || rotCenter.z != center.z) {
            rotCenter.x = center.x;
            rotCenter.y = center.y;
            rotCenter.z = center.z;

            rotCenterPreMul.x = centerPreMul.x;
            rotCenterPreMul.y = centerPreMul.y;
            rotCenterPreMul.z = centerPreMul.z;

            // Committing as current times accumulated keeps the shown pose unchanged, since
            // getMatrix applies current before accumulated.
            Matrix4d tmp = new Matrix4d(currentRotation);
            tmp.mul(accumulatedRotation);
            accumulatedRotation = tmp;
            currentRotation.setIdentity();

            ticket++;
        }
    }

    public Point3d getRotationCenter() {
        return rotCenter;
    }

    public void setRotationMatrix(Matrix4d rot, Matrix4d before) {
        Point3d p = new Point3d(rotCenterPreMul.x, rotCenterPreMul.y, rotCenterPreMul.z);

        Matrix4d beforeInv = new Matrix4d(before);
        beforeInv.invert();

        // The stored center goes through earlier rotations and the preceding stack matrix to give
        // pivot p in the space where the rotation acts.
        accumulatedRotation.transform(p);
        before.transform(p);

        Matrix4d transOrigin = new Matrix4d();
        transOrigin.setIdentity();
        transOrigin.m03 = -p.x;
        transOrigin.m13 = -p.y;
        transOrigin.m23 = -p.z;

        rotation = rot;

        Matrix4d transBack = new Matrix4d();
        transBack.setIdentity();
        transBack.m03 = p.x;
        transBack.m13 = p.y;
        transBack.m23 = p.z;

        // result = before⁻¹ · T(p) · rot · T(−p) · before rotates about p in that space and
        // expresses it in this trafo's own frame.
        Matrix4d result = new Matrix4d();
        result.setIdentity();
        result.mul(beforeInv);
        result.mul(transBack);
        result.mul(rotation);
        result.mul(transOrigin);
        result.mul(before);

        // Replaces rather than composes, so each call sets the absolute rotation about the present
        // center.
        currentRotation.set(result);

        ticket++;
    }

    public void resizeDisplay(int width, int height, IPatientSpaceInfo displayedData) {
    }

    public Matrix4d getMatrix(Matrix4d prior) {
        prior.mul(currentRotation);
        prior.mul(accumulatedRotation);
        return prior;
    }

    public Matrix4d getRotation() {
        return rotation;
    }

    @Override
    public ITrafo clone() throws CloneNotSupportedException {
        ObjectSpaceRotationTrafo c = (ObjectSpaceRotationTrafo) super.clone();

        c.accumulatedRotation = (Matrix4d) accumulatedRotation.clone();
        c.currentRotation = (Matrix4d) currentRotation.clone();

        c.rotCenter = (Point3d) rotCenter.clone();
        c.rotCenterPreMul = (Point3d) rotCenterPreMul.clone();

        return c;
    }

    @Override
    public void reset(boolean resetLinks) {
        super.reset(resetLinks);
        accumulatedRotation.setIdentity();
        currentRotation.setIdentity();
        rotCenter.set(0, 0, 0);
        rotCenterPreMul.set(0, 0, 0);
    }

    @Override
    public String toString() {
        return "ObjectSpaceRotation acc:" + MatrixFormatter.toString(accumulatedRotation) + " curr:"
                + MatrixFormatter.toString(currentRotation) + " ctr=" + rotCenter;
    }
}
