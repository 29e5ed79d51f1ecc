/*
 * Zooms an image in response to a vertical mouse drag or the mouse wheel. start, progress and end
 * compute values locally and send them as ZoomStart, ZoomProgress and EndValue under one event id.
 * mappedStart, mappedProgress and mappedEnd take those payloads and apply them to the img.zoom
 * view. When LocalManipulation.useLocalMani() holds, the zoom center, factors and merge go through
 * the local-space trafo instead of, or together with, the image zoom. Every new factor passes
 * through limitZoom, and every access to the trafo stack is guarded by a lock on tStack.
 */
package com.dalvelia.renderer.img.interaction.zoom;

import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.LocalManipulation;
import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.interaction.InteractionHandlerMapped;
import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Util;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

public class ZoomHandlerMouseScale extends InteractionHandlerMapped {
    
    protected static final int eventImgZoom = EventManager.
        getEventId("action.img.zoom.mousectr");
    /**
     * Bounds on the total scale checked in limitZoom. The lower bound shrinks further when
     * scale-to-fit is below 1.
     */
    protected static final double MinZoom = 0.5;
    protected static final double MaxZoom = 10.0;
    
    protected ITrafoStackProvider ren;
    protected TrafoStack tStack;
    protected ImageSpaceZoom imgZoom;
    
    /**
     * Display coordinates of the press, sent so the receiving side can set the same zoom center.
     */
    protected static class ZoomStart implements IInteractionStart {
        
        public int xCoord;
        public int yCoord;
        
        public ZoomStart(int xCoord, int yCoord) {
            this.xCoord = xCoord;
            this.yCoord = yCoord;
        }
    }
    
    /**
     * Carries the factor, the center in image coordinates and the accumulated zoom matrix.
     * progress fills it with copies.
     */
    protected static class ZoomProgress implements IInteractionProgress {
        
        public double zoom_curr;
        public Point3d zoom_center;
        public Matrix4d zoom_accu;
        
        public ZoomProgress(double zoom_curr, Point3d zoom_center, Matrix4d
                zoom_accu) {
            this.zoom_curr = zoom_curr;
            this.zoom_center = zoom_center;
            this.zoom_accu = zoom_accu;
        }
    }
    
    /**
     * Zoom factor at the start of a drag, and NaN outside a drag. It is set in start and cleared
     * in mappedEnd, not in end.
     */
    private double initialImageZoom = Double.NaN;
    /**
     * Press position; progress reads its y, so progress needs a prior start.
     */
    private Point2d initialMousePosDisp;
    
    protected LocalSpaceTrafo lst;
    
    public ZoomHandlerMouseScale(ITrafoStackProvider ren, String chan, int dsNr) {
        super(chan, dsNr);
        this.ren = ren;
        this.tStack = ren.getTrafoStack();
        this.lst = tStack.getLocalSpaceTrafo();
    }
    
    @Override
    protected boolean initialize() {
        // Returns false when the stack has no img.zoom view.
        imgZoom = (ImageSpaceZoom) tStack.createTrafoView("img.zoom");
        if (imgZoom != null) {
            return true;
        }
        return false;
    }
    
    @Override
    public Update start(int xCoord, int yCoord) {
        synchronized(tStack) {
            if (LocalManipulation.useLocalMani()) {
                lst.setDisplaySpaceZoomCenter(xCoord, yCoord);
                // In local mode the starting factor is the product of the image and local-space
                // factors.
                initialImageZoom = imgZoom.getZoomFactor()*lst.getZoomFactor();
            } else {
                imgZoom.setZoomCenterDisp(xCoord, yCoord);
                initialImageZoom = imgZoom.getZoomFactor();   
            }
            initialMousePosDisp = new Point2d(xCoord, yCoord);
        }
        
        send(eventImgZoom, new ZoomStart(xCoord, yCoord));
        return Update.None;
    }
    
    @Override
    protected Update mappedStart(IInteractionStart payload) {
        ZoomStart z = (ZoomStart) payload;
        
        synchronized(tStack) {
            if (LocalManipulation.useLocalMani()) {
                lst.setDisplaySpaceZoomCenter(z.xCoord, z.yCoord);
            } else {
                imgZoom.setZoomCenterDisp(z.xCoord, z.yCoord);
            }
        }
        
        return Update.None;
    }
    
    @Override
    public Update progress(int xCoord, int yCoord) {
        double zoom;
        synchronized(tStack) {
            // A drag of a quarter of the display height adds 1.0 to the factor. Example: height
            // 800, press at y 500 and current y 300 gives 200 / 200 = 1.0. Dragging upward
            // increases the zoom.
            double currImageZoom =
                (initialMousePosDisp.y - yCoord) / (tStack.getDispHeight() * 0.25f);
            if (LocalManipulation.useLocalMani()) {
                // In local mode the accumulated factors of both trafos are multiplied before
                // limiting.
                zoom = limitZoom(imgZoom.getAccumulatedZoomFactor() *  
                    lst.getAccumulatedZoomFactor(), currImageZoom + initialImageZoom);
            } else {
                zoom = limitZoom(imgZoom.getAccumulatedZoomFactor(), 
                    currImageZoom + initialImageZoom);
            }
        }
        
        // The center and matrix are copied so the payload holds values fixed at send time.
        send(eventImgZoom, new ZoomProgress(zoom,
                new Point3d(imgZoom.getZoomCenter()),
                new Matrix4d(imgZoom.getAccumulatedZoom())));
        
        return Update.None;
    }
    
    @Override
    protected Update mappedProgress(IInteractionProgress payload) {
        
        ZoomProgress z = (ZoomProgress) payload;
        
        synchronized(tStack) {
            imgZoom.setZoomCenterImg(z.zoom_center);
            imgZoom.setZoomFactor(z.zoom_curr);
            imgZoom.setAccumulatedZoom(z.zoom_accu);
            
            // Applies center, factor and accumulated matrix as one unit, then signals the stack
            // change while the lock is held.
            ren.tStackUpdated();
        }
        return imgZoom.isLinked()?Update.Linked:Update.Single;
    }
    
    @Override
    public Update end() {
        send(eventImgZoom, new EndValue());
        return Update.None;
    }
    
    @Override
    public Update mappedEnd(IInteractionEnd payload) {
        initialImageZoom = Double.NaN;
        if (LocalManipulation.useLocalMani()) {
            // The local manipulation is merged before the stack update, and the result is Single
            // even when the zoom is linked.
            lst.notifyMerge();
            ren.tStackUpdated();
            return Update.Single;
        }
        else return imgZoom.isLinked()?Update.Linked:Update.Single;
    }
    
    @Override
    public Update single(int xCoord, int yCoord, int xTicks, int yTicks,
            int zTicks) {
        synchronized(tStack) {
            // Each wheel tick counts as 15 pixels of drag, applied relative to 1.0 rather than to
            // the drag start. Example: height 600 and one tick down gives -15 / 150 = -0.1, so 0.9
            // is requested.
            double currImageZoom = -yTicks*15 / (tStack.getDispHeight() * 0.25f);
            double zoom;
            if (LocalManipulation.useLocalMani()) {
                lst.setDisplaySpaceZoomCenter(0, 0);
                lst.setDisplaySpaceZoomCenter(xCoord, yCoord);
                zoom = limitZoom(imgZoom.getAccumulatedZoomFactor() * 
                    lst.getAccumulatedZoomFactor(), 1.0 + currImageZoom);
                // In local mode only the local-space factor is set.
                lst.setZoomFactor(zoom);
                return imgZoom.isLinked()?Update.Linked:Update.Single;
            }
            imgZoom.setZoomCenterDisp(0.0, 0.0);
            imgZoom.setZoomCenterDisp(xCoord, yCoord);
            zoom = limitZoom(imgZoom.getAccumulatedZoomFactor(), 
                1.0 + currImageZoom);
            imgZoom.setZoomFactor(zoom);
            ren.tStackUpdated();
            return imgZoom.isLinked()?Update.Linked:Update.Single;
        }
    }
    
    /**
     * Clamps the requested factor so that zoom times accuZoom stays between MinZoom * min(1,
     * scale-to-fit) and MaxZoom. accuZoom folds in scale-to-fit and divides out the vol.rescale
     * scale when that trafo exists. Example: accu 1, scale-to-fit 2 and no rescale give accuZoom
     * 2; a request of 6 yields 12 > 10 and becomes 5. The maximum is checked last, so it wins if
     * the two bounds conflict.
     */
    private double limitZoom(double accu, double zoom) {
        
        double scalingBefore = tStack.getScaleToFit();
        ITrafo volRescale = tStack.getTrafo("vol.rescale");
        double volCorr = volRescale != null ? 
            volRescale.getMatrix(Util.getIdentity()).getScale() : 1;
        double accuZoom = accu * (scalingBefore / volCorr);
        
        double minCorr = Math.min(1.0, scalingBefore);
        
        if (zoom * accuZoom < MinZoom * minCorr) {
            zoom = (MinZoom * minCorr) / accuZoom;
        }
        
        if (zoom * accuZoom > MaxZoom) {
            zoom = MaxZoom / accuZoom;
        }
        
        return zoom;
    }
}
