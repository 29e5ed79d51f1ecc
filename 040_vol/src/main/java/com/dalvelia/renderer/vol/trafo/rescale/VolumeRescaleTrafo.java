/*
 * Scales a volume so its voxels keep their physical proportions. resizeDisplay derives a diagonal
 * matrix from the x, y and z spacings of the displayed data, and getMatrix multiplies it onto the
 * incoming matrix. getMatrix can run before resizeDisplay, so it waits on this object's monitor
 * until resizeDisplay stores the matrix and calls notifyAll.
 */
package com.dalvelia.renderer.vol.trafo.rescale;

import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.MatrixFormatter;
import com.dalvelia.renderer.trafo.Trafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;

public class VolumeRescaleTrafo extends Trafo {

    protected Matrix4d rescale;

    public VolumeRescaleTrafo(String id) {
        super(id);
        // Starts at -1 so the first resizeDisplay raises it to 0.
        ticket = -1;
    }

    public ITrafoView createTrafoView(TrafoStack stack) {
        // we dont expose any interface functionality
        return null;
    }

    public void resizeDisplay(int width, int height, IPatientSpaceInfo displayedData) {
        double xPixSize = displayedData.getXSpacing();
        double yPixSize = displayedData.getYSpacing();
        double zPixSize = displayedData.getZSpacing();

        // Dividing by the smallest spacing keeps the finest axis at 1: spacings 0.5, 0.5, 2.0 give
        // a diagonal of 1, 1, 4.
        double min = Math.min(Math.min(xPixSize, yPixSize), zPixSize);

        rescale = new Matrix4d();

        rescale.m00 = xPixSize / min;
        rescale.m11 = yPixSize / min;
        rescale.m22 = zPixSize / min;
        rescale.m33 = 1;

        ticket++;
        synchronized (this) {
            this.notifyAll();
        }
    }

    public Matrix4d getMatrix(Matrix4d prior) {
        // depending on notification order of ditto stacks, matrix might be null at this point (
        // but later on, even in the same frame)
        if (rescale == null) {
            // Checked again under the lock so that a matrix set between the first test and
            // entering the monitor skips the wait.
            synchronized (this) {
                if (rescale == null) {
                    try {
                        this.wait(300000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        prior.mul(rescale);
        return prior;
    }

    @Override
    public ITrafo clone() throws CloneNotSupportedException {
        VolumeRescaleTrafo c = (VolumeRescaleTrafo) super.clone();
        c.rescale = (Matrix4d) rescale.clone();
        return c;
    }

    @Override
    public String toString() {
        return "VolumeRescale: " + MatrixFormatter.toString(rescale);
    }

}
