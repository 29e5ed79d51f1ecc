package com.dalvelia.renderer.tail.vol.mpr.internal.localspace;

import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/**
 * MPR specific implementation of the local space trafo's "applyTo(TrafoStack)" method.<br>
 * 
 * Transfers the accumulated local pan/zoom into the image space trafos.
 */
public class MPRLocalSpaceTrafo extends LocalSpaceTrafo {

    @Override
    /**
     * Writes the accumulated zoom into the image trafo where the handling expects it:
     * Zoom factor is the top left element of the 4x4 zoom matrix, while offset is
     * top right (at x/y positions).
     */
    public void applyTo(TrafoStack tStack) {

        // A zero ticket means nothing has been accumulated since the last reset, so the image
        // trafos are left untouched.
        if (localTicket == 0) return;

        ImageSpaceTranslation imgTrans = (ImageSpaceTranslation) tStack.createTrafoView("img.trans");
        ImageSpaceZoom imgZoom = (ImageSpaceZoom) tStack.createTrafoView("img.zoom");
        double xCtr, yCtr;

        validate();
        doAccu();

        Vector2d iTrans = imgTrans.getDisplaySpaceOffset();
        Vector2d lTrans = getDisplaySpaceOffset();

        // Let's lock the TrafoStack to make sure the complete state changes as one block.
        synchronized(tStack) {
            // Patch pan to make it independent from accumulated ZUP pan
            Matrix4d accumulatedZoomInv = new Matrix4d(accumulatedZoom);
            // The local pan is mapped through the inverse zoom so the offset is stored in unzoomed
            // units; with a zoom of 2 and a local pan of (10,4) the image offset grows by (5,2).
            Vector3d shift = new Vector3d(lTrans.x, lTrans.y, 0);
            accumulatedZoomInv.invert();
            accumulatedZoomInv.transform(shift);
            imgTrans.setDisplaySpaceOffset(new Vector2d(iTrans.x + shift.x, iTrans.y + shift.y), true);            
            

            // Skipped when either axis has a factor of exactly 1, which also keeps the center
            // division below from dividing by zero.
            if (accumulatedZoom.m00 != 1.0 && accumulatedZoom.m11 != 1.0) {
                // Obtain accumulated zooms center
                // -------------------------------

                    xCtr = accumulatedZoom.m03 / (1.0 - accumulatedZoom.m00);
                    // The fixed point of x' = s*x + t is t/(1-s); with s=2 and t=-100 the center
                    // is 100.
                    yCtr = accumulatedZoom.m13 / (1.0 - accumulatedZoom.m11);
                    
                // Pending zoom state is folded in before the new center and factor are set, and
                // folded in again afterwards so the change lands as one accumulated step.
                imgZoom.doAccu();
                imgZoom.setZoomCenterDisp(xCtr, yCtr, true);
                // Only the x factor is passed on, so the zoom is treated as uniform.
                imgZoom.setZoomFactor(accumulatedZoom.m00, true);
                imgZoom.getMatrix();
                imgZoom.doAccu();
                                
            }
        }

        // Leave the scene clean behind you
        // --------------------------------

        reset();          
    }
    

}
