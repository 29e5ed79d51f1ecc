/*
 * Builds the MPR view matrix from an incoming "before" matrix plus two extra parts: an in-plane
 * correction angle and accumulated rotations about a chosen center. getMatrix tracks an up vector
 * and the plane normal between calls. While the normal stays put, it turns any in-plane spin of
 * "before" into a growing correction angle. setMPRCenter commits the current correction into
 * accuRot, and resizeDisplay rescales accuRot's fixed point when the display size changes. Trafos
 * sharing a TrafoLinker receive the same center and resets.
 */
package com.dalvelia.renderer.tail.vol.mpr.trafo.align;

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

public class MPRAlignTrafo extends Trafo implements ILinkableTrafo {

  public String dbgRenId;

  /**
   * up is null until the first getMatrix call and again after linkedReset. lastCorrAngle is in
   * radians, kept in [0, 2π).
   */
  protected Vector3d up;
  protected double lastCorrAngle;
  protected Vector3d lastNormalVector;

  /**
   * Stored in data coordinates. When null, the volume centre (the half sizes) is used instead.
   */
  protected Point3d mprCenter;
  protected double xSizeHalf;
  protected double ySizeHalf;
  protected double zSizeHalf;
  protected double zScale;
  protected TrafoLinker link;

  /**
   * accuRot holds rotations committed at earlier center changes; currRot is the latest correction
   * from getMatrix.
   */
  protected Matrix4d accuRot = new Matrix4d();
  protected Matrix4d currRot = new Matrix4d();

  /**
   * A value of -1 means resizeDisplay has not yet recorded a size.
   */
  protected int width = -1;
  protected int height = -1;
  
  
  public MPRAlignTrafo( String id ) {
    super(id);
    accuRot.setIdentity();
    currRot.setIdentity();
  }
  
  public ITrafoView createTrafoView( TrafoStack tStack ) {
    return new MPRAlign(this,tStack);
  }

  /**
   * A null linkObj starts a new linker; otherwise this trafo joins the given one, which must be a
   * TrafoLinker. This call must precede getLinker, finish and reset(true).
   */
  public TrafoLinker linkTrafo( TrafoStack tStack, Object linkObj, int dsNr ) {
    if (linkObj == null)
      link = new TrafoLinker();
    else
      link = (TrafoLinker)linkObj;
    link.register(tStack,this);
    return link;
  }


  public TrafoLinker getLinker() {
    return link;
  }

  public Point3d[] getDebugPoints() {
    return null;
  }

  /**
   * currRot is folded into accuRot before being cleared, so the rotation made around the old
   * center persists. The new center then starts at angle 0.
   */
  public void setMPRCenter( Point3d center ) {
    mprCenter = center;
    accuRot.mul(currRot);
    currRot.setIdentity();
    lastCorrAngle = 0;
  }

  
  public void resizeDisplay( int width, int height, IPatientSpaceInfo displayedData ) {
    xSizeHalf = displayedData.getXSize() * 0.5;
    ySizeHalf = displayedData.getYSize() * 0.5;
    zSizeHalf = displayedData.getZSize() * 0.5;
    zScale = displayedData.getZScale();
    
    if (this.width == -1 && this.height == -1) {
      this.width = width;
      this.height = height;
    }

    if (this.width != width || this.height != height) {

      // A null fixed point (m00 == 1) leaves accuRot unchanged.
      Point3d rotCtr = MathUtil.eigenValue(accuRot); // accuRot is stored separately in any case (not part of "Trafo", that why only this one needs to be handled)
      if (rotCtr != null) {
        
        Matrix4d rot = MathUtil.getRotScale(accuRot);
        Matrix4d shiftBack = new Matrix4d();
        shiftBack.setIdentity();
        // The fixed point is scaled by the size ratio. Example: x = 100 at width 200, new width
        // 400, gives a shift of 100 * 2 = 200.
        shiftBack.m03 = rotCtr.x * ((float)width/this.width);
        shiftBack.m13 = rotCtr.y * ((float)height/this.height);

        Matrix4d shiftBackInv = new Matrix4d();
        shiftBackInv.setIdentity();
        shiftBackInv.m03 = -shiftBack.m03;
        shiftBackInv.m13 = -shiftBack.m13;

        // acc = shift * rotation part * inverse shift, which re-centres the same rotation on the
        // scaled fixed point.
        Matrix4d acc = new Matrix4d();
        acc.setIdentity();
        acc.mul( shiftBack );
        acc.mul( rot );
        acc.mul( shiftBackInv );
        
        accuRot = acc;
      }
      
      this.width = width;
      this.height = height;
    }
  }


  /**
   * matrix is thread safe, generating when "before" changes
   * or an already used caret point is reused
   * (e.g. either after start of the movement to a neighboring slice or
   * on a direct jumpt to some already used caret position)
   */
  public synchronized Matrix4d getMatrix( Matrix4d before ) {
    Vector3d up_;
    Point3d mprCenter_;
    Matrix4d accuRot_;
    // Snapshot of fields that setMPRCenter and linkedReset also change.
    synchronized(this) {
      up_ = up;
      mprCenter_ = mprCenter;
      accuRot_ = accuRot;
    }
    Matrix4d beforeInv = new Matrix4d( before );
    beforeInv.invert();
    // up and up_ become the same object, so edits to up_ also change the field. Starting at
    // beforeInv*(0,1,0) makes the first angle 0, because before maps it back to (0,1,0).
    if (up_ == null) { // initial bootstrapping
      up = up_ = new Vector3d(0,1,0);
      beforeInv.transform( up_ );
      lastCorrAngle = 0;
      lastNormalVector = new Vector3d();
    }
    // up_ holds the previous call's up. Mapping it with the new "before", then flattening it,
    // exposes any in-plane spin since the last call.
    before.transform( up_ );
    up_.z = 0;
    up_.normalize();
    Vector3d currentNormalVector = new Vector3d(0,0,1);
    beforeInv.transform( currentNormalVector );
    currentNormalVector.normalize();
    // round normal vector (and avoid that rotate depends on very small changes in normal vector)
    currentNormalVector.x = ((int)(currentNormalVector.x *  100000)) / 100000.0;
    currentNormalVector.y = ((int)(currentNormalVector.y *  100000)) / 100000.0;
    currentNormalVector.z = ((int)(currentNormalVector.z *  100000)) / 100000.0;
    // If any normal component moved more than 0.001, the plane tilted, so no spin is added. The
    // first call always differs, because lastNormalVector starts as a zero vector.
    boolean dontCorrect = !currentNormalVector.epsilonEquals(lastNormalVector,0.001);
    lastNormalVector = currentNormalVector;
    // Example: up_ = (-1, 0) gives atan2(1, 0) = π/2.
    double incrementalCorr = Math.atan2(-up_.x,up_.y);
    if (dontCorrect)
      incrementalCorr = 0;
    lastCorrAngle += incrementalCorr;
    // Wraps into [0, 2π), e.g. -π/2 becomes 3π/2.
    lastCorrAngle = (lastCorrAngle+2*Math.PI) % (2*Math.PI);
    double cos = Math.cos(lastCorrAngle);
    double sin = Math.sin(lastCorrAngle);
    Matrix4d localRot = new Matrix4d(); // rotation around z" axis of given coordinate system
    localRot.setIdentity();
    localRot.m00 = cos;
    localRot.m01 = -sin;
    localRot.m10 = sin;
    localRot.m11 = cos;
    localRot.invert(); // now local to patient coordinates
    Point3d imgCenterCorr = mprCenter_ != null ?
          new Point3d(mprCenter_.x,mprCenter_.y,mprCenter_.z) :
          new Point3d(xSizeHalf,ySizeHalf,zSizeHalf);
    // The centre is first taken in data coordinates; before maps it into patient space, where the
    // rotation is applied.
    before.transform(imgCenterCorr); // now patient coordinates
    Matrix4d toOrigin = new Matrix4d();
    toOrigin.setIdentity();
    toOrigin.m03 = -imgCenterCorr.x;
    toOrigin.m13 = -imgCenterCorr.y;
    toOrigin.m23 = -imgCenterCorr.z;

    Matrix4d fromOrigin = new Matrix4d( toOrigin );
    fromOrigin.invert();
    Matrix4d rotCorr = new Matrix4d();
    rotCorr.setIdentity();
    rotCorr.mul( fromOrigin );
    rotCorr.mul( localRot );
    rotCorr.mul( toOrigin ); // this is the rotation matrix in patient coordinates with z center AND mprCenter in center of x+y plane
    
    // totalCorr = accuRot * rotCorr * before.
    Matrix4d totalCorr = new Matrix4d();
    totalCorr.setIdentity();
    totalCorr.mul( accuRot_ );
    totalCorr.mul( rotCorr );
    totalCorr.mul( before );
    // Kept so that the next setMPRCenter can commit it into accuRot.
    currRot = rotCorr;
    
    Matrix4d totalCorrInv = new Matrix4d( totalCorr );
    totalCorrInv.invert();
    // Stores the current up (via the aliased field) for comparison on the next call.
    up_.set(0,1,0);
    beforeInv.transform( up_ );
    return totalCorr;
  }

  
  
  /**
   * Vectors and matrices are copied so the clone changes independently. It gets a new, empty
   * linker, so it is not tied to the original's linked views.
   */
  public ITrafo clone() throws CloneNotSupportedException {
    MPRAlignTrafo c = (MPRAlignTrafo)super.clone();
    if (up != null)
      c.up = new Vector3d(up);
    if (mprCenter != null)
      c.mprCenter = new Point3d(mprCenter);
    if (lastNormalVector != null)
      c.lastNormalVector = new Vector3d(lastNormalVector);
    c.accuRot = new Matrix4d( accuRot );
    c.currRot = new Matrix4d( currRot );
    c.lastCorrAngle = lastCorrAngle;
    c.link = new TrafoLinker();
    return c;
  }

  /**
   * true resets every trafo registered with the linker, including this one; false resets only this
   * trafo.
   */
  public void reset( boolean resetLinks ) {
    if (resetLinks) {
      link.reset(); // even if caller says reset it only this one, it is assumed that it applies to all linked also
    } else {
      linkedReset();
    }
  }
  
  /**
   * Clearing up makes the next getMatrix bootstrap again, which also zeroes lastCorrAngle and
   * lastNormalVector.
   */
  public synchronized void linkedReset() {
    super.reset(true);
    up = null;
    mprCenter = null;
    accuRot.setIdentity();
    currRot.setIdentity();
  }
  
  /**
   * Removes only this trafo from its linker; the other members stay linked.
   */
  public void finish() {
    link.unregister(this);
  }
  
  
  public String toString() {
    return "MPRAlign accu="+MatrixFormatter.toString(accuRot)+" curr="+MatrixFormatter.toString(currRot)+" lastAngle="+lastCorrAngle+" lastNormal="+lastNormalVector+" up="+up+" center="+mprCenter;
  }
  

}
