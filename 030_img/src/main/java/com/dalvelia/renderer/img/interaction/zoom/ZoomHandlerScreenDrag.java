/*
 * Zooms an image about the display center by dragging away from or toward it. start fixes the
 * center, the starting factor, a copy of the display-to-data matrix and the press distance from
 * the center in data space. progress scales the factor by how that distance has changed. Mouse
 * positions that cross the center's axes are first pulled back toward the center, so crossing over
 * shrinks the zoom instead of growing it again.
 */
package com.dalvelia.renderer.img.interaction.zoom;

import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class ZoomHandlerScreenDrag extends InteractionHandler {
    
    protected ITrafoStackProvider ren;
    protected TrafoStack tStack;
    protected ImageSpaceZoom imgZoom;
    
    private double initialImageZoom = Double.NaN;
    /**
     * Copied at start, so all distances in one drag are measured with the same matrix.
     */
    private Matrix4d initialDisplay2Data;
    private Point3d initialCenterPosData;
    private double initialDistData;
    /**
     * Signs of the press offset from the center on each axis. They tell which side the drag began
     * on.
     */
    private double initialRelX;
    private double initialRelY;    
    
    public ZoomHandlerScreenDrag(ITrafoStackProvider ren) {
        this.ren = ren;
        this.tStack = ren.getTrafoStack();
    }
    
    @Override
    protected boolean initialize() {
        imgZoom = (ImageSpaceZoom) tStack.createTrafoView("img.zoom");
        if (imgZoom != null) {
            return true;
        }
        return false;
    }
    
    @Override
    public Update start(int xCoord, int yCoord) {
        synchronized(tStack) {
            imgZoom.setZoomCenterDisp(tStack.getDispWidth()*0.5,
                    tStack.getDispHeight()*0.5);
            initialImageZoom = imgZoom.getZoomFactor();
            
            
            initialDisplay2Data = new  Matrix4d(tStack.getDisplayToData());
            
            Point3d initialMousePosData = new Point3d(xCoord, yCoord, 0);
            initialDisplay2Data.transform(initialMousePosData);

            initialCenterPosData = new Point3d(tStack.getDispWidth()*0.5, tStack.getDispHeight()*0.5, 0);
            initialDisplay2Data.transform(initialCenterPosData);
            
            initialDistData = initialMousePosData.distance(initialCenterPosData);
            initialRelX = Math.signum(xCoord-tStack.getDispWidth()*0.5);
            initialRelY = Math.signum(yCoord-tStack.getDispHeight()*0.5);
        }
        return Update.None;
    }
    
    
    @Override
    public Update progress(int xCoord, int yCoord) {
        synchronized(tStack) {
            double relX = xCoord-tStack.getDispWidth()*0.5;
            double relY = yCoord-tStack.getDispHeight()*0.5;
            
            int corrXCoord = correctXCoord(xCoord, relX, relY);
            int corrYCoord = correctYCoord(yCoord, relX, relY);
            
            Point3d currMousePosData = new Point3d(corrXCoord, corrYCoord, 0);
            initialDisplay2Data.transform(currMousePosData);
            double currDistData = currMousePosData.distance(initialCenterPosData);
            
            // The factor changes by the ratio of distances minus one. Example: initial distance
            // 100 and current distance 150 add 0.5. A press exactly at the center, distance 0,
            // leaves the factor unchanged.
            double currImageZoom = initialDistData > 0 ? currDistData / initialDistData - 1 : 0;
            
            double zoom = (currImageZoom + initialImageZoom);
            
            // Factors are floored at 0.1; there is no upper bound here.
            if (zoom < 0.1) {
                zoom = 0.1;
            }
            
            imgZoom.setZoomFactor(zoom);
        }
        return Update.Single;
    }
    
    @Override
    public Update end() {
        initialImageZoom = Double.NaN;
        return Update.None;
    }

    /**
     * If x has crossed the center, x is pinned to it. If only y has crossed, x moves toward the
     * center by the amount y has crossed, and is pinned once that exceeds x's offset. Example:
     * center x 400, start right and below, x 450 and y 30 past center give 450 - 30 = 420.
     */
    private int correctXCoord(int xCoord, double relX, double relY) {
        if (relX*initialRelX < 0) return (int) (tStack.getDispWidth()*0.5);
        if (relY*initialRelY < 0) {
            if (-relX*initialRelX-relY*initialRelY > 0) 
                return (int) (tStack.getDispWidth()*0.5);
            return (int) (xCoord + relY*initialRelY*initialRelX);
        }
        return xCoord;
    }

    /**
     * Mirrors correctXCoord with the axes swapped.
     */
    private int correctYCoord(int yCoord, double relX, double relY) {
        if (relX*initialRelX < 0) {
            if (-relY*initialRelY-relX*initialRelX > 0) 
                return (int) (tStack.getDispHeight()*0.5);
            return (int) (yCoord + relX*initialRelX*initialRelY);
        }
        if (relY*initialRelY < 0) return (int) (tStack.getDispHeight()*0.5);
        return yCoord;
    }
}
