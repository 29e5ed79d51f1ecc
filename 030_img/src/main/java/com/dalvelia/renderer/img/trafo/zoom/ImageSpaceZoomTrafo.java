package com.dalvelia.renderer.img.trafo.zoom;

import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.MatrixFormatter;
import com.dalvelia.renderer.trafo.Trafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * This class implements a trafo that holds an image-based zoom trafo matrix.
 * The trafo expects a point (center of zoom) and a scaling value, given as a 
 * double.
 * Greater values will lead to an enhancement of the image, i.e. the "zoom-in"
 * effect. Small values will "zoom-out" the image.
 * 
 * By using the {@link #doAccu()} function, this class provides an attribute 
 * which keeps track of all integrated zoom actions (either due to changed 
 * values of the associated trafo view methods, or changes by other trafos). 
 */
public class ImageSpaceZoomTrafo extends Trafo {
	
	/**
	 * the full resulting zoom matrix is the product of the matrices of all  
	 * zoom actions between creation and a reset call.
	 */
	protected Matrix4d accumulatedZoom;
	
	/**
	 * The zoom-matrix of the current transition.
	 */
	protected Matrix4d currentZoom;
	
	/**
	 * The center of zoom.
	 */
	protected Point3d zoomCenter=new Point3d();
	
	/**
	 * The current zoom-factor.
	 */
	protected double zoomFactor=1.0;

	/**
	 * Validation ticket linked to the currect "valid" trafo state.
	 */
	protected int valTicket=0;
	
	/**
	 * Zoom mode -> see trafo view class.
	 */
	protected int zoomMode=ImageSpaceZoom.ModeFree;
	
	//////////////////////////////////////////
	//                                      //
	//  constructors                        //
	//                                      //
	//////////////////////////////////////////
	

	/**
	 * Creates a new trafo instance with the given ID. 
	 */
	public ImageSpaceZoomTrafo(String id) {
		super(id);
		
		accumulatedZoom=new Matrix4d(); accumulatedZoom.setIdentity();
		currentZoom=new Matrix4d(); currentZoom.setIdentity();
	}
	
	//////////////////////////////////////////
	//                                      //
	//  ITrafo interface impl.              //
	//                                      //
	//////////////////////////////////////////
	
	@Override
	public ITrafoView createTrafoView(TrafoStack stack) {
		return new ImageSpaceZoom(this,stack);
	}

	/**
	 * Returns an internal ticket that is incremented whenever
	 * the zoom center or zoom factor changes.
	 * @return
	 */
	public int getValidateTicket() {
		return valTicket;
	}

	
	//////////////////////////////////////////
	//                                      //
	//  zoom stuff                          //
	//                                      //
	//////////////////////////////////////////

	
	private Matrix4d savedZoom=null;
	
	/**
	 * Allows to set the zoom mode.
	 * @param zoomMode the zoom mode (see {@link ImageSpaceZoom#ModeFree} and {@link ImageSpaceZoom#ModeInt})
	 */
	public void setZoomMode(int zoomMode) {
		// accu zoom-level reset to 1
		if (zoomMode==ImageSpaceZoom.ModeInt) {
			// The free-mode accumulated matrix is saved only on the switch from free mode, so
			// switching back can restore it.
			if (this.zoomMode==ImageSpaceZoom.ModeFree)
				savedZoom = new Matrix4d(accumulatedZoom);
			// Int and mode-2 zooms start from unit scale with no X/Y offset; the Z translation is
			// left untouched.
			accumulatedZoom.m00=1.0; accumulatedZoom.m11=1; accumulatedZoom.m22=1;
			accumulatedZoom.m03=0; accumulatedZoom.m13=0;
		} else
		if (zoomMode==2) {
			accumulatedZoom.m00=1.0; accumulatedZoom.m11=1; accumulatedZoom.m22=1;
			accumulatedZoom.m03=0; accumulatedZoom.m13=0;
		} else
		if ((zoomMode==ImageSpaceZoom.ModeFree) && (savedZoom!=null)) {
			// The saved matrix object itself is reinstated and then forgotten.
			accumulatedZoom=savedZoom;
			savedZoom=null;
		}
		
		// Any other value is stored without changing the matrices.
		this.zoomMode=zoomMode;
	}

	
	/**
	 * returns the zoom mode (see {@link #setZoomMode(int)}).
	 */
	public int getZoomMode() {
		return zoomMode;
	}
	
	
	/**
	 * This method is used to dynamically set the center of zoom. If necessary,
	 * a new valid ticket will be requested. 
	 */
	public void setZoomCenter(Point3d center, boolean internal) {
		// changed??
		if ((zoomCenter.x!=center.x) || (zoomCenter.y!=center.y) || (zoomCenter.z!=center.z)) { 

			// Copied by component, so the caller's point is not retained.
			zoomCenter.x=center.x;
			zoomCenter.y=center.y;
			zoomCenter.z=center.z;
			
			// fold the pending zoom into the accumulated zoom
			doAccu();
			
			valTicket++;
			
			if (!internal)
				ticket++;
		}
	}

	
	/**
	 * Adds the current zoom to the accumulated zoom.
	 * After calling doAccu() the zoomFactor will be reset to 1 and accumulatedZoom
	 * will be set correctly.
	 */
	public void doAccu() {
		// currentZoom is the matrix built by the last getMatrix call; it reflects the old centre
		// and factor.
		accumulatedZoom.mul(currentZoom);

		// reset current zoom
		currentZoom.setIdentity();
		// After folding, factor 1 makes the pending zoom the identity.
		zoomFactor=1.0;
	}
	
	
	/**
	 * Returns the current zoom fixation point in image space. 
	 */
	public Point3d getZoomCenter() {
		// Returns the live internal point, so modifying it changes the trafo without a ticket
		// bump.
		return zoomCenter;
	}

	
	/**
	 * This method is used to dynamically set the zoom factor. If necessary,
	 * a new valid ticket will be requested. 
	 */
	public void setZoomFactor(double zoom, boolean internal) {
		// changed??
		if (zoomFactor!=zoom) { 

			// Changing the factor does not fold; it rescales the pending zoom around the current
			// centre.
			zoomFactor=zoom;
			
			valTicket++;
			
			if (!internal)
				ticket++;
		}
	}
	
	/**
	 * Returns the current zoom factor. 
	 */
	public double getZoomFactor() {
		return zoomFactor;
	}

	/**
	 * Returns accumulated zoom-factor.
	 * @return
	 */
	public double getAccumulatedZoomFactor() {
		// Assumes uniform scaling, so only m00 is read.
		return accumulatedZoom.m00;
	}
	
	/**
	 * Sets the accumulated zoom-factor.
	 */
	public void setAccumulatedZoomFactor(double accu) {
		// Only the diagonal is set; translation parts of the matrix are kept.
		accumulatedZoom.m00=accu;
		accumulatedZoom.m11=accu;
		accumulatedZoom.m22=accu;
	}
	
	
	/**
	 * Returns accumulated global zoom matrix created by all zoom actions
	 * since the last reset. 
	 */ 
	public Matrix4d getAccumulatedZoom() {
		// Returns the live matrix, not a copy.
		return accumulatedZoom;
	}
	
	/**
	 * Sets accumulated global zoom matrix created by all zoom actions
	 * since the last reset. 
	 */
	public void setAccumulatedZoom(Matrix4d accu) {
		// Copies the values into the existing matrix so outside references stay separate.
		accumulatedZoom.set(accu);
	}
	
	
	//////////////////////////////////////////
	//                                      //
	//  specific stuff                      //
	//                                      //
	//////////////////////////////////////////
	
	
	/**
	 * Display size changes don't affect this trafo.
	 */
	public void resizeDisplay(int width, int height, IPatientSpaceInfo data) {
	}

	
	/**
	 * returns the final zoom matrix.
	 */
	@Override
	public Matrix4d getMatrix(Matrix4d pre) {
		Point3d p = new Point3d(zoomCenter.x,zoomCenter.y,zoomCenter.z);
		
		Matrix4d m1 = new Matrix4d(); m1.setIdentity();
		// Translate the centre to the origin, scale, then translate back, so the centre stays
		// fixed.
		m1.m03=-p.x; m1.m13=-p.y; m1.m23=-p.z;
		
		Matrix4d m2 = new Matrix4d(); m2.setIdentity();
		m2.m00 = zoomFactor; m2.m11 = zoomFactor; m2.m22 = zoomFactor;
		
		Matrix4d m3 = new Matrix4d(); m3.setIdentity();
		m3.m03=p.x; m3.m13=p.y; m3.m23=p.z;
		
		// The pending zoom is cached here for doAccu.
		currentZoom = m3;
		currentZoom.mul(m2);
		currentZoom.mul(m1);
		
		Matrix4d m0 = new Matrix4d(); m0.setIdentity();
		// Order is pre, then accumulated, then current, so the newest zoom is applied to points
		// first.
		m0.mul(pre);
		m0.mul(accumulatedZoom);
		m0.mul(currentZoom);
		 
		// In int mode the X/Y translation is rounded to whole pixels.
		if (zoomMode==ImageSpaceZoom.ModeInt) {
			m0.m03 = Math.round(m0.m03);
			m0.m13 = Math.round(m0.m13);
		}
		
		return m0;
	}
	
	
	/**
	 * Override base class.
	 */
	@Override
	public ITrafo clone() throws CloneNotSupportedException {
		ImageSpaceZoomTrafo c = (ImageSpaceZoomTrafo) super.clone();
		// Matrices and centre are deep-copied, including savedZoom.
		c.accumulatedZoom = (Matrix4d) accumulatedZoom.clone();
		if (savedZoom!=null)
			c.savedZoom = (Matrix4d) savedZoom.clone();
		c.currentZoom = (Matrix4d) currentZoom.clone();
		c.zoomCenter = (Point3d) zoomCenter.clone();
		return c;
	}

	@Override
	public void reset(boolean resetLinks) {
		super.reset(resetLinks);
		accumulatedZoom.setIdentity();
		currentZoom.setIdentity();
		zoomCenter.set(0,0,0);
		zoomFactor=1.0;
		
		// Clearing savedZoom stops a later switch to free mode from restoring a pre-reset zoom;
		// zoomMode itself is kept.
		savedZoom=null;
	}
	
	@Override
	public String toString() {
		return "ImgSpaceZoom acc:"+MatrixFormatter.toString(accumulatedZoom)+
			" curr:"+MatrixFormatter.toString(currentZoom)+
			" ctr="+zoomCenter+
			" fac="+zoomFactor;
	}
	

}
