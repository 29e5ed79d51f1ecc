/*
 * Exposes an ObjectSpaceRotationTrafo through a TrafoStack. Rotation centers given in object or
 * display space are converted with matrices read from the stack. Rotations are handed to the trafo
 * together with the stack matrix preceding "vol.rot". Centers must be set before rotations,
 * because the trafo commits its pending rotation when the center changes. blend interpolates
 * between the "vol.rot" rotations of two stacks and eases the progress. The easing curve's
 * steepness depends on how the rotation axes of neighbouring stacks line up.
 */
package com.dalvelia.renderer.vol.trafo.rot;

import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

public class ObjectSpaceRotation implements ITrafoView {

    protected ObjectSpaceRotationTrafo trafo;
    protected TrafoStack stack;

    public ObjectSpaceRotation(ObjectSpaceRotationTrafo trafo, TrafoStack stack) {
        this.trafo = trafo;
        this.stack = stack;
    }

    /**
     * Sets rotation center in object space.
     */
    public void setRotationCenterObj(Point3d center) {
        // calculate rotation center in front of image transformations
        Matrix4d after = stack.getStackAfterUntil("img.trans", "vol.proj");
        // The given center is kept unchanged while a copy is mapped through the stack segment from
        // "img.trans" to "vol.proj"; the trafo stores both.
        Point3d preMulCenter = new Point3d(center.x, center.y, center.z);
        after.transform(preMulCenter);

        trafo.setRotationCenter(center, preMulCenter);
    }

    /**
     * Sets rotation center in display space.
     */
    public void setRotationCenterDisp(double dispCenterX, double dispCenterY) {
        Matrix4d di2da = stack.getDisplayToData();
        // Display points are placed on z = 0, mapped into data coordinates and then used as an
        // object-space center.
        Point3d ctr = new Point3d(dispCenterX, dispCenterY, 0);
        di2da.transform(ctr);
        setRotationCenterObj(ctr);
    }

    public Point3d getRotationCenter() {
        return trafo.getRotationCenter();
    }

    /**
     * Sets rotation in object space.
     */
    public void setRotationMatrix(Matrix4d mat) {
        // The trafo carries the center through this matrix into the space where the rotation acts,
        // and uses its inverse to come back.
        Matrix4d before = new Matrix4d(stack.getStackBefore("vol.rot"));
        trafo.setRotationMatrix(mat, before);
    }

    public void blend(TrafoStack prevStack, TrafoStack nextStack, TrafoStack prevPrevStack, TrafoStack nextNextStack,
            ITrafoView prev, ITrafoView next, double factor) {
        // get the rotation matrices
        ObjectSpaceRotationTrafo trafoPrev = (ObjectSpaceRotationTrafo) prevStack.getTrafo("vol.rot");
        Matrix4d matrixPrev = new Matrix4d();
        matrixPrev = trafoPrev.getRotation();

        ObjectSpaceRotationTrafo trafoNext = (ObjectSpaceRotationTrafo) nextStack.getTrafo("vol.rot");
        Matrix4d matrixNext = new Matrix4d();
        matrixNext = trafoNext.getRotation();

        Quat4d prevQuat = new Quat4d();
        prevQuat.set(matrixPrev);
        Quat4d nextQuat = new Quat4d();
        nextQuat.set(matrixNext);

        // add smoothing if there are prev-prev and next-next stacks
        // create a rotation matrix from matrixPrev to matrixNext and convert to an axis-angle
        // representation
        Matrix4d matrixCurrentRotation = new Matrix4d(matrixNext);
        // matrixNext times the inverse of matrixPrev is the rotation taking the prev orientation
        // to the next one.
        Matrix4d matrixPrevCopy = new Matrix4d(matrixPrev);
        matrixPrevCopy.invert();
        matrixCurrentRotation.mul(matrixPrevCopy);
        Quat4d currentRotationQuat = new Quat4d();
        currentRotationQuat.set(matrixCurrentRotation);
        // For a unit quaternion w = cos(θ/2), so this is sin(θ/2). Dividing x, y, z by it gives
        // the unit axis. An identity rotation yields a zero axis instead of a division by zero.
        double sqc = Math.sqrt(1 - currentRotationQuat.w * currentRotationQuat.w);
        Vector3d currentRotationAxis = new Vector3d((sqc == 0) ? 0 : (currentRotationQuat.x / sqc),
                (sqc == 0) ? 0 : (currentRotationQuat.y / sqc), (sqc == 0) ? 0 : (currentRotationQuat.z / sqc));

        // A missing neighbour leaves its factor at 1, which makes the easing linear at that end.
        double smoothingFactorStart = 1.0;
        double smoothingFactorEnd = 1.0;
        if (prevPrevStack != null) {
            // get the prev-prev stack matrix
            ObjectSpaceRotationTrafo trafoPrevPrev = (ObjectSpaceRotationTrafo) prevPrevStack.getTrafo("vol.rot");
            Matrix4d matrixPrevPrev = new Matrix4d(trafoPrevPrev.getRotation());

            smoothingFactorStart = getPrevSmoothingFactor(matrixPrev, matrixPrevPrev, currentRotationAxis);
        }

        if (nextNextStack != null) {
            smoothingFactorEnd = getNextSmoothingFactor(matrixNext, nextNextStack, currentRotationAxis);
        }
        // Mixes the two end factors linearly along factor, so the start factor dominates near 0
        // and the end factor near 1.
        double smoothingFactor = ((1.0 - factor) * smoothingFactorStart) + (factor * smoothingFactorEnd);
        // For factor ≤ 0.5 this equals (2·factor)^s / 2, and the branch below mirrors it. The
        // curve passes through 0.5 at the midpoint. With s = 1 it is linear; with s = 2 and factor
        // 0.25 it gives 0.125.
        double smoothedFactor =
                (Math.pow(2.0, smoothingFactor) / 2.0) * Math.pow((0.5 - Math.abs(factor - 0.5)), smoothingFactor);
        if (factor > 0.5) {
            smoothedFactor = 1.0 - smoothedFactor;
        }
        // Quat4d.interpolate is spherical interpolation, so the blended orientation follows the
        // shortest arc.
        prevQuat.interpolate(nextQuat, smoothedFactor);

        Matrix4d blendedMatrix = new Matrix4d();
        blendedMatrix.set(prevQuat);

        // set the rotation center to the middle of the bounding box.
        Point3d orig = new Point3d(prevStack.getPatientSpaceTrafo().getXSize() / 2.0, prevStack.getPatientSpaceTrafo()
                .getYSize() / 2.0, prevStack.getPatientSpaceTrafo().getZSize() / 2.0);

        // The center is set before the rotation, as the trafo requires, so the blend rotates about
        // the middle of the volume.
        setRotationCenterObj(orig);
        setRotationMatrix(blendedMatrix);
    }

    /**
     * Returns 2 minus the absolute cosine between the prev-prev-to-prev axis and the current axis.
     * The result is 1 for parallel axes. It is 2 for perpendicular axes or when either rotation is
     * the identity, so a change of turning direction eases more strongly.
     */
    protected double getPrevSmoothingFactor(Matrix4d matrixPrev, Matrix4d matrixPrevPrev,
            Vector3d currentRotationAxis) {
        // create a rotation matrix from matrixPrevPrev to matrixPrev and convert to an axis-angle
        // representation
        Matrix4d matrixPrevCopy = new Matrix4d(matrixPrev);
        // Inverts the argument in place; blend passes a fresh copy.
        matrixPrevPrev.invert();
        matrixPrevCopy.mul(matrixPrevPrev);

        Quat4d prevRotationQuat = new Quat4d();
        prevRotationQuat.set(matrixPrevCopy);
        double sqprev = Math.sqrt(1 - prevRotationQuat.w * prevRotationQuat.w);
        Vector3d prevRotationAxis = new Vector3d((sqprev == 0) ? 0 : (prevRotationQuat.x / sqprev),
                (sqprev == 0) ? 0 : (prevRotationQuat.y / sqprev), (sqprev == 0) ? 0 : (prevRotationQuat.z / sqprev));

        return 2.0 - Math.abs(currentRotationAxis.dot(prevRotationAxis));
    }

    /**
     * Mirrors getPrevSmoothingFactor for the step from next to next-next, reading next-next from
     * its stack's "vol.rot" trafo.
     */
    protected double getNextSmoothingFactor(Matrix4d matrixNext, TrafoStack nextNextStack,
            Vector3d currentRotationAxis) {
        // get the next-next stack matrix
        ObjectSpaceRotationTrafo trafoNextNext = (ObjectSpaceRotationTrafo) nextNextStack.getTrafo("vol.rot");
        Matrix4d matrixNextNextCopy = new Matrix4d(trafoNextNext.getRotation());

        // create a rotation matrix from matrixNext to matrixNextNext and convert to an axis-angle
        // representation
        Matrix4d matrixNextCopy = new Matrix4d(matrixNext);
        matrixNextCopy.invert();
        matrixNextNextCopy.mul(matrixNextCopy);

        Quat4d nextRotationQuat = new Quat4d();
        nextRotationQuat.set(matrixNextNextCopy);
        double sqnext = Math.sqrt(1 - nextRotationQuat.w * nextRotationQuat.w);
        Vector3d nextRotationAxis = new Vector3d((sqnext == 0) ? 0 : (nextRotationQuat.x / sqnext),
                (sqnext == 0) ? 0 : (nextRotationQuat.y / sqnext), (sqnext == 0) ? 0 : (nextRotationQuat.z / sqnext));

        return 2.0 - Math.abs(currentRotationAxis.dot(nextRotationAxis));
    }
}
