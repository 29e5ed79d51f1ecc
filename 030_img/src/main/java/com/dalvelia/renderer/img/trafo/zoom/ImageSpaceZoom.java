package com.dalvelia.renderer.img.trafo.zoom;

import com.dalvelia.renderer.trafo.ILinkableTrafo;
import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * This interface allows view-interactions with an ImageSpaceZoomTrafo instance.
 * We use the {@link ITrafoView} mechanism to update the respective "core" trafo instance
 * which belongs to the renderer's internal trafo-stack.
 * @see ImageSpaceZoomTrafo
 * @see com.dalvelia.renderer.trafo.TrafoStack
 */
public class ImageSpaceZoom implements ITrafoView {
	
	/**
	 * Constant for free-zoom mode.
	 */
	public final static int ModeFree=0;

	/**
	 * Constant for int-based zoom-factor steps.
	 */
	public final static int ModeInt=1;
	
	
	/**
	 * The trafo view's actual trafo (linked to core trafo).
	 */
	protected ImageSpaceZoomTrafo trafo;
	
	/**
	 * reference to the stack for display stuff.
	 */
	protected TrafoStack stack; 
	
	//////////////////////////////////////////
	//                                      //
	//  con-/destruction                    //
	//                                      //
	//////////////////////////////////////////
	
	/**
	 * Creates a new linked view to an ImageSpaceZoomTrafo instance. 
	 */
	public ImageSpaceZoom(ImageSpaceZoomTrafo trafo, TrafoStack stack) {
		this.trafo=trafo;
		this.stack=stack;
	}

	
	//////////////////////////////////////////
	//                                      //
	//  view interaction functions          //
	//                                      //
	//////////////////////////////////////////
	

	/**
	 * Allows to set the zoom mode.
	 * @param zoomMode the zoom mode (see {@link #ModeFree} and {@link #ModeInt})
	 */
	public void setZoomMode(int zoomMode) {
		// All state lives in the core trafo; this view only forwards calls.
		trafo.setZoomMode(zoomMode);
	}

	
	/**
	 * returns the zoom mode (see {@link #setZoomMode(int)}).
	 */
	public int getZoomMode() {
		return trafo.getZoomMode();
	}
	
	
	/**
	 * Sets the image space zoom center (fixation point) according to a point in
	 * IMAGE SPACE.
	 * @param center center of zoom.
	 */
	public void setZoomCenterImg(Point3d center) {
		trafo.setZoomCenter(center, false);
	}
	
	public void setZoomCenterImg(Point3d center, boolean internal) {
		trafo.setZoomCenter(center, internal);
	}

	
	/**
	 * Sets the image space zoom center (fixation point) according to a point in
	 * DISPLAY SPACE (2D). 
	 * 
	 * WARNING: The point is directly mapped to image space. Thus, 
	 * applications will most probably have to convert coordinates from
	 * screen space to the renderer's viewport.
	 * 
	 * This method is based on {@link #setZoomCenterImg(Point3d)} and accepts
	 * 2D coordinates only. The Z-component of the display space point used
	 * for the mapping will be set to 0.
	 * 
	 * @param dispCenterX X-component of the center of zoom in DISPLAY SPACE.
	 * @param dispCenterY Y-component of the center of zoom in DISPLAY SPACE.
	 */
	public void setZoomCenterDisp(double dispCenterX, double dispCenterY) {
		setZoomCenterDisp(dispCenterX, dispCenterY, false);
	}
	
	public void setZoomCenterDisp(double dispCenterX, double dispCenterY, boolean internal) {
		// The display point is mapped through the stack's current display-to-data matrix, using Z
		// = 0.
		Matrix4d acc = stack.getDisplayToData();
		
		Point3d ctr = new Point3d(dispCenterX,dispCenterY,0);
		acc.transform(ctr);

		setZoomCenterImg(ctr, internal);
	}

	
	/**
	 * Returns the current zoom fixation point in image space. 
	 */
	public Point3d getZoomCenter() {
		return trafo.getZoomCenter();
	}

	
	/**
	 * Sets the zoom-factor of the current image slice.
	 */
	public void setZoomFactor(double zoom) {
		// round to valid value
		if (trafo.getZoomMode()==1) {
			// Mode 1 snaps to 0.25, 0.5 or a whole number, e.g. 0.3 becomes 0.5 and 2.6 becomes 3;
			// mode 2 forces 1.0.
			if (zoom<=0.25) zoom=0.25; else
			if (zoom<=0.5) zoom=0.5; else
				zoom=Math.round(zoom);
		} else
		if (trafo.getZoomMode()==2)
			zoom=1.0;
		
		// Non-internal, so the trafo's base ticket is incremented when the value changes.
		setZoomFactor(zoom, false);
	}

	public void setZoomFactor(double zoom, boolean internal) {
		trafo.setZoomFactor(zoom, internal);
	}
	
	/**
	 * Returns the current zoom factor.
	 */
	public double getZoomFactor() {
		return trafo.getZoomFactor();
	}

	/**
	 * Adds the current zoom to the accumulated zoom.
	 * After calling doAccu() the zoomFactor will be reset to 1.
	 */
	public void doAccu() {
		trafo.doAccu();
	}
	
	/**
	 * Returns the accumulated zoom-factor of the current image slice.
	 */
	public double getAccumulatedZoomFactor() {
		return trafo.getAccumulatedZoomFactor();
	}
	
	/**
	 * Returns accumulated global zoom matrix created by all zoom actions
	 * since the last reset. 
	 */ 
	public Matrix4d getAccumulatedZoom() {
		return trafo.getAccumulatedZoom();
	}
	
	/**
	 * Sets accumulated global zoom matrix created by all zoom actions
	 * since the last reset. 
	 */
	public void setAccumulatedZoom(Matrix4d accu) {
		trafo.setAccumulatedZoom(accu);
	}

	
	//////////////////////////////////////////
	//                                      //
	//  ITrafoView interface impl.          //
	//                                      //
	//////////////////////////////////////////
	
	
	/**
	 * Applies the parameters set by another ITrafoView instance to the own 
	 * core trafo instance.
	 */
	public void apply(ITrafoView trafo) {
		// The other view must be an ImageSpaceZoom; setting the centre first folds any pending
		// zoom before the factor is copied.
		ImageSpaceZoom zoom = (ImageSpaceZoom)trafo;
		
		setZoomCenterImg(zoom.getZoomCenter());
		setZoomFactor(zoom.getZoomFactor());
		setAccumulatedZoom(zoom.getAccumulatedZoom());
	}
	
	
	/**
	 * resets the trafo to default values.
	 */
	public void reset() {
		trafo.reset(true);
	}

	
	/**
	 * Returns the matrix referring to the current zoom.
	 */	
	public Matrix4d getMatrix() {
		// An identity prior yields just this trafo's own zoom matrix.
		Matrix4d identity = new Matrix4d(); identity.setIdentity();
		return trafo.getMatrix(identity);
	}


	/**
	 * Blends two parameter sets to support smooth stepping between
	 * data slices.
	 * @param prevSlice the previous data slice
	 * @param nextSlice the next data slice
	 * @param prevPrevSlice the data slice two steps before the current data slice
	 * @param nextNextSlice the data slice two steps after the current data slice
	 * @param prev the ITrafoView instance of the previous slice
	 * @param next the ITrafoView instance of the next slice
	 * @param factor the blending factor (0..1)
	 */
	public void blend(TrafoStack prevSlice, TrafoStack nextSlice, TrafoStack prevPrevSlice, TrafoStack nextNextSlice, ITrafoView prev, ITrafoView next, double factor) {
		// ZOOM
		double zoomPrev=((ImageSpaceZoom)prev).getZoomFactor()*((ImageSpaceZoom)prev).getAccumulatedZoomFactor();
		// Total zoom is the current factor times the accumulated scale (m00), interpolated
		// linearly.
		double zoomNext=((ImageSpaceZoom)next).getZoomFactor()*((ImageSpaceZoom)next).getAccumulatedZoomFactor();
		double zoom = zoomPrev * (1.0 - factor) + zoomNext * factor;
		
		// use slice center as fix-point for zoom
		Point3d orig = new Point3d(prevSlice.getPatientSpaceTrafo().getXSize()/2.0,
				prevSlice.getPatientSpaceTrafo().getYSize()/2.0,
				prevSlice.getPatientSpaceTrafo().getZSize()/2.0);
		
		// Changing the centre folds the pending zoom into the accumulated matrix first.
		setZoomCenterImg(orig);
		setZoomFactor(zoom);
	}
	
	
	/**
	 * Returns true if this trafo is linked with another ITrafoView.
	 * @return
	 */
	public boolean isLinked() {
		// True only when the trafo also implements ILinkableTrafo.
		return (trafo instanceof ILinkableTrafo);
	}
	

}
