package com.dalvelia.renderer.tail.vol.mpr.trafo.rot;

import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.trafo.ILinkableTrafo;
import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.MatrixFormatter;
import com.dalvelia.renderer.trafo.Trafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class MPRRotationTrafo extends Trafo implements ILinkableTrafo {

	public String dbgRenId;
	
	/** 
	 * rotation center in data coordinates.<br>
	 * Typically specified when the TrafoView MPRRotation is used.
	 */
	protected Point3d rotCenter = new Point3d();
	
	/** current, accumulated and base rotation */
	protected Matrix4d currentRotation, accumulatedRotation, rotation;

	protected double xSizeHalf, ySizeHalf, zSizeHalf;

	/** scale of patients z direction, -1 until the first resize */
	protected double zScale = -1;
	
	protected TrafoLinker link;
	
	/** special MPR ticket, as there are 2, one for values and one for display */
	protected int valTicket = 0;		
	
	public MPRRotationTrafo( String id ) {
		super( id );
		currentRotation = new Matrix4d();
		currentRotation.setIdentity();
		accumulatedRotation = new Matrix4d();
		accumulatedRotation.setIdentity();
		rotation = new Matrix4d();
		rotation.setIdentity();
	}
	
	public ITrafoView createTrafoView( TrafoStack tStack ) {
		return new MPRRotation( this, tStack );
	}

	public TrafoLinker linkTrafo( TrafoStack tStack, Object linkObj, int dsNr) {
		if ( linkObj == null) { //owns the linker
			link = new TrafoLinker();
		} else {
			link = (TrafoLinker)linkObj;			
		}
		link.register( tStack, this );
		return link;
	}

	public TrafoLinker getLinker() {
		return link;
	}
	
	/** 
	 * get points for debugging.
	 */
	public Point3d[] getDebugPoints() {
		return null;
	}

	/** directly set rotation center, not synchronized and without linking !! */
	public void setRotationCenter(Point3d center) {
		// Tickets are raised only when the center really moves, so an unchanged center does not
		// trigger a redraw.
		if ( rotCenter.x != center.x
		  || rotCenter.y != center.y
		  || rotCenter.z != center.z
		) {		
			rotCenter.x = center.x;
			rotCenter.y = center.y;
			rotCenter.z = center.z;
			ticket++;				
			valTicket++;
		}
		// Whatever the center, the current rotation is folded into accumulatedRotation and reset,
		// so later rotations start from the new state.
		accumulatedRotation.mul( currentRotation );
		currentRotation.setIdentity();
	}
	
	public Point3d getRotationCenter()  {		
		return rotCenter;
	}	

	/** for implementation see MPRRotation ! */
 	public void setRotationMatrix( Matrix4d result, Matrix4d da2di, Matrix4d di2da ) {
		currentRotation.set( result  );

		// check if really something changed: compare data normals with transformed display normals
		Vector3d refe = new Vector3d( 0,0,1 );
		Vector3d norm = new Vector3d( 0,0,1 );
		// Maps the display normal into data space, rotates it, and brings it back; if it still
		// equals (0,0,1) within 1e-5, only an in-plane rotation happened.
		di2da.transform( norm );
		result.transform( norm );
		da2di.transform( norm );
		
		boolean equ = norm.epsilonEquals( refe, 1e-5 );
		if ( !equ ) {
			// A changed display plane raises the pixel ticket; valTicket always rises, since
			// values may change even when the pixels do not.
			ticket++;	
		}
		valTicket++;		
	}
	
	public int getValidateTicket() {
		return valTicket;
	}
	
	public int getPixelTicket() {
		if ( link != null && !link.isRenderingPossible()) {
			// -1 holds back rendering until every linked trafo has a valid pixel ticket.
			return -1;
		} else {
			return super.getPixelTicket();
		}
	}
	
	public int linkedPixelTicket() {
		return super.getPixelTicket();
	}
		
	public void resizeDisplay(int width, int height, IPatientSpaceInfo displayedData) {
		// Only the first resize sets the half sizes and the center; later resizes keep any center
		// set by the user.
		if ( zScale == -1 ) {
			this.zScale = displayedData.getZScale();
			rotCenter.x = xSizeHalf = displayedData.getXSize()/2.0;
			rotCenter.y = ySizeHalf = displayedData.getYSize()/2.0;
			rotCenter.z = zSizeHalf = displayedData.getZSize()/2.0;
		}
	}
	
	public Matrix4d getMatrix( Matrix4d prior) {
		// Order gives prior * accu * current, so the current rotation acts first on data points.
		prior.mul(accumulatedRotation);
		prior.mul(currentRotation);
		return prior;
	}
	
	public Matrix4d getRotation() {
		return rotation;
	}

	/** the accumulated rotation */
	public Matrix4d getAccuRot() {
		return accumulatedRotation;
	}

	/** the current rotation */
	public Matrix4d getCurrRot() {
		return currentRotation;
	}

	/**
	 * Clone the viewRotation. Dup the settings and give the clone a new linker
	 * so the result of a clone is similiar to creating a new trafo.
	 */
	public ITrafo clone() throws CloneNotSupportedException {
		MPRRotationTrafo c = (MPRRotationTrafo)super.clone();
		c.accumulatedRotation = (Matrix4d)accumulatedRotation.clone();
		c.currentRotation = (Matrix4d)currentRotation.clone();
		c.rotCenter = (Point3d)rotCenter.clone();
		c.zScale = zScale;
		c.xSizeHalf = xSizeHalf;
		c.ySizeHalf = ySizeHalf;
		c.zSizeHalf = zSizeHalf;
		// The clone gets a fresh linker and is not registered with the original's links.
		c.link = new TrafoLinker();
		return c;
	}

	public void reset( boolean resetLinks ) {		
		if ( resetLinks ) {
			link.reset();
		} else {
			linkedReset();
		}
	}
	
	public void linkedReset() {
		super.reset( true );
		accumulatedRotation.setIdentity();
		currentRotation.setIdentity();
		// actually when the properties are linked, it might not be set to the orthogonal center
		rotCenter.set(xSizeHalf, ySizeHalf, zSizeHalf);		
		valTicket = 0;
	}

	/** indicates that renderer is finished and that the underlying trafo can be freed safely */
	public void finish() {
		// Throws if linkTrafo was never called, since link is still null.
		link.unregister( this );
	}
	
	/** 
	 * makes really sense only with respect to rotation done.
	 */
	public String toString() {
		return "MPRRotation accu="+MatrixFormatter.toString( accumulatedRotation )
			+ " curr="+MatrixFormatter.toString( currentRotation )
			+ " ctr="+rotCenter
			;
	}
	
}
