package com.dalvelia.renderer.img.trafo.trans;

import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.MatrixFormatter;
import com.dalvelia.renderer.trafo.Trafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/**
 * This class implements a simple image-space translation trafo.
 * It expects a vector which contains the offsets for the altered viewport 
 * center for X, Y, and Z given in DISPLAY SPACE. 
 * @see ImageSpaceTranslation
 */
public class ImageSpaceTranslationTrafo extends Trafo {
	
	/**
	 * the translation matrix
	 */
	protected Matrix4d trafo;
	/**
	 * the display space offset vector.
	 */
	protected Vector3d dispVec=new Vector3d();
	/**
	 * the internal display width.
	 */
	protected int dispWidth=0;
	/**
	 * the internal display height.
	 */
	protected int dispHeight=0;
	
	/**
	 * a relative version of the display space offset vector while width/height are != 0.
	 */
	protected Vector3d relVec = new Vector3d();
	/**
	 * the reference display width the relative vector corresponds with.
	 */
	protected int relWidth=0;
	/**
	 * the reference display height the relative vector corresponds with.
	 */
	protected int relHeight=0;
	/**
	 * the validation ticket, incremented whenever the offset changes.
	 */
	protected int valTicket=0;
	
	
	//////////////////////////////////////////
	//                                      //
	//  constructors                        //
	//                                      //
	//////////////////////////////////////////
	

	/**
	 * Creates a new trafo instance with the given ID. 
	 */
	public ImageSpaceTranslationTrafo(String id) {
		super(id);

		trafo = new Matrix4d();
		trafo.setIdentity();
	}

	//////////////////////////////////////////
	//                                      //
	//  ITrafo interface impl.              //
	//                                      //
	//////////////////////////////////////////

	@Override
	public ImageSpaceTranslation createTrafoView(TrafoStack stack) {
		return new ImageSpaceTranslation(this,stack);
	}

	/**
	 * Returns an internal ticket that is incremented whenever
	 * the display space offset changes.
	 * @return
	 */
	public int getValidateTicket() {
		return valTicket;
	}

	
	//////////////////////////////////////////
	//                                      //
	//  implementation specific             //
	//                                      //
	//////////////////////////////////////////
	

	/**
	 * @return the display space offset compared to default viewport center.
	 */
	public Vector2d getDisplaySpaceOffset() {
		return new Vector2d(relVec.x,relVec.y);
	}

	/**
	 * Sets the translation offset of the image slice relative to the default
	 * viewport center.
	 */
	public void setDisplaySpaceOffset(Vector2d dispOffset, boolean internal, boolean doLink) {
		setDisplaySpaceOffset(dispOffset, internal);
	}
	
	public void setDisplaySpaceOffset(Vector2d dispOffset, boolean internal) {
		// Only a real change bumps the tickets, so repeating a value does not cause a redraw.
		if ((dispVec.x!=dispOffset.x) || (dispVec.y!=dispOffset.y)) {
			dispVec.x = dispOffset.x;
			dispVec.y = dispOffset.y;
			
			// Captures the current display size as the reference for later resize rescaling.
			dispWidth = relWidth;
			dispHeight = relHeight;
			
			relVec.x = dispVec.x;
			relVec.y = dispVec.y;
			
			// valTicket always changes; the inherited ticket changes only for non-internal
			// updates.
			valTicket++;
			
			if (!internal)
				ticket++;
		}
	}
	
	/**
	 * If the display size changes, we have to keep track in order to make sure
	 * that the actual view won't be moved - at least not because of a resize event 
	 */
	public void resizeDisplay(int width, int height, IPatientSpaceInfo displayedData) {
		relWidth=width;
		relHeight=height;
		
		// While no reference size is known, the relative offset keeps the raw value instead of
		// dividing by zero.
		if ((dispWidth!=0) && (dispHeight!=0)) {
			// apply width-/height-ratios to relative vector
			relVec.x = dispVec.x * ((double)relWidth/dispWidth);
			relVec.y = dispVec.y * ((double)relHeight/dispHeight);
		}
	}

	
	/**
	 * returns the final translation matrix.
	 */
	@Override
	public Matrix4d getMatrix(Matrix4d prior) {
		
		// The offset is pulled back through the inverse of prior so that it ends up as a
		// display-space shift after multiplication.
		Vector3d corrVec = new Vector3d(relVec);
		
		Matrix4d invPrior = new Matrix4d(prior);
		// prior must be invertible.
		invPrior.invert();
		invPrior.transform(corrVec);
		
		trafo.m03 = corrVec.x;
		trafo.m13 = corrVec.y;
		trafo.m23 = corrVec.z;
		
		// prior is modified in place and returned.
		prior.mul(trafo);
		return prior;
	}
	
	
	/**
	 * Override base class
	 */
	@Override
	public ITrafo clone() throws CloneNotSupportedException {
		ImageSpaceTranslationTrafo c = (ImageSpaceTranslationTrafo) super.clone();

		// Vectors and the matrix are deep-copied so the clone and the original don't share state.
		c.dispVec = (Vector3d) dispVec.clone();
		c.relVec = (Vector3d) relVec.clone();
		c.trafo = (Matrix4d) trafo.clone();
		
		return c;
	}

	@Override
	public void reset(boolean resetLinks) {
		super.reset(resetLinks);
		
		// Display sizes are kept on reset, so the next resize still has a reference.
		dispVec.set(0,0,0);
		relVec.set(0,0,0);
		trafo.setIdentity();
	}
	
	@Override
	public String toString() {
		return "ImgSpaceTrans "+MatrixFormatter.toString(trafo) +
			" relWi="+relWidth+
			" relHi="+relHeight+
			" dispWi="+dispWidth+
			" dispHi="+dispHeight;
	}
	
}
