/*
 * Holds the center of an MPR plane in data coordinates and turns it into a translation along the
 * view axis. The center starts at the middle of the displayed volume on the first resizeDisplay
 * and is changed through setMPRCenter. Each accepted change bumps the validate ticket, and the
 * pixel ticket only when the plane itself moves. getMatrix maps the pre-multiplied center through
 * the prior matrix and shifts by its depth, so the plane lands at display depth zero. reset either
 * fans out through the TrafoLinker to every linked trafo or restores only this one.
 */
package com.dalvelia.renderer.tail.vol.mpr.trafo.trans;

import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.trafo.ILinkableTrafo;
import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.Trafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class MPRTranslationTrafo extends Trafo implements ILinkableTrafo {

  public String dbgRenId;
  /**
   * getMatrix uses centerPreMul, while center is the point checked against the displayed plane and
   * interpolated in blends; setMPRCenter replaces both, and resizeDisplay and linkedReset write
   * their fields in place.
   */
  protected Point3d centerPreMul = new Point3d();
  protected Point3d center = new Point3d();
  /**
   * -1 marks that resizeDisplay has not yet recorded the volume half-sizes.
   */
  protected double xSizeHalf = -1;
  protected double ySizeHalf;
  protected double zSizeHalf;
  protected double zScale;
  protected TrafoLinker link;
  /**
   * Counts accepted center changes; linkedReset sets it back to 0.
   */
  protected int valTicket = 0;

  public MPRTranslationTrafo(String id) {
    super(id);
  }
  
  @Override
  public MPRTranslation createTrafoView(TrafoStack stack) {
    return new MPRTranslation(this, stack);
  }
  
  @Override
  public TrafoLinker linkTrafo(TrafoStack tStack, Object linkObj, int dsNr) {
    if (linkObj == null)
      link = new TrafoLinker();
    else
      link = (TrafoLinker) linkObj;

    link.register(tStack, this);
    return link;
  }

  public TrafoLinker getLinker() {
    return link;
  }

  public Point3d getMPRCenterPreMul() {
    return centerPreMul;
  }

  public Point3d getMPRCenter() {
    return center;
  }

  public Point3d[] getDebugPoints() {
    return null;
  }

  public void setMPRCenter(Point3d center, Point3d centerPreMul, Matrix4d da2di) {
    // A change is accepted only when centerPreMul differs, so a new center with the same
    // centerPreMul is ignored. The given points are stored by reference.
    if ((this.centerPreMul.x != centerPreMul.x)
        || (this.centerPreMul.y != centerPreMul.y)
        || (this.centerPreMul.z != centerPreMul.z)) {
      Point3d checkInPlane = new Point3d(center);
      // In display space, a z within 1e-5 of zero means the new center still lies on the plane
      // shown now.
      da2di.transform(checkInPlane);
      this.center = center;
      this.centerPreMul = centerPreMul;
      // the pixel ticket only changes when the new center leaves the displayed plane
      if (Math.abs(checkInPlane.z) > 1.0e-5)
        ticket++;
      valTicket++;
    }
  }
  
  public int getValidateTicket() {
    return valTicket;
  }
  
  @Override
  public void resizeDisplay(int width, int height, IPatientSpaceInfo displayedData) {
    // Only the first call sets the center, and later resizes keep whatever center was set. For
    // example, an X size of 256 gives xSizeHalf 127.5, the middle voxel index.
    if (xSizeHalf == -1) {
      zScale = displayedData.getZScale();
      xSizeHalf = (displayedData.getXSize() - 1) / 2.0;
      center.x = centerPreMul.x = xSizeHalf;
      ySizeHalf = (displayedData.getYSize() - 1) / 2.0;
      center.y = centerPreMul.y = ySizeHalf;
      zSizeHalf = (displayedData.getZSize() - 1) / 2.0;
      center.z = centerPreMul.z = zSizeHalf;
    }
  }

  public Matrix4d getMatrix(Matrix4d prior) {
    Point3d distance = new Point3d(centerPreMul);
    prior.transform(distance);
    // Only the depth of the transformed center is used, so the plane shifts along the display z
    // axis alone, never sideways.
    Vector3d normal = new Vector3d(0, 0, distance.z);

    // A pure translation by the negated depth; for example, a transformed center at z=12 gives
    // m23=-12, which moves that point to z=0.
    Matrix4d trafoInv = new Matrix4d();
    trafoInv.setIdentity();
    trafoInv.m03 = -normal.x;
    trafoInv.m13 = -normal.y;
    trafoInv.m23 = -normal.z;

    Matrix4d ret = new Matrix4d();
    ret.setIdentity();
    // Identity times trafoInv times prior equals trafoInv * prior, so the prior mapping is applied
    // first and the shift after it.
    ret.mul(trafoInv);
    ret.mul(prior);

    return ret;
  }

  @Override
  public void finish() {
    link.unregister(this);
  }
  
  @Override
  public ITrafo clone() throws CloneNotSupportedException {
    MPRTranslationTrafo c = (MPRTranslationTrafo) super.clone();
    c.centerPreMul = new Point3d(centerPreMul);
    c.center = new Point3d(center);
    c.xSizeHalf = xSizeHalf;
    c.ySizeHalf = ySizeHalf;
    c.zSizeHalf = zSizeHalf;
    c.zScale = zScale;
    // The clone gets fresh copies of its centers and its own empty linker, so it stays unlinked
    // until linkTrafo is called.
    c.link = new TrafoLinker();
    return c;
  }
  
  @Override
  public void reset(boolean resetLinks) {
    // With resetLinks, the linker calls linkedReset on each registered trafo, this one too if it
    // is registered; otherwise only this trafo is reset.
    if (resetLinks)
      link.reset();
    else
      linkedReset();
  }
  
  public void linkedReset() {
    // After the base reset, the centers return to the middle values recorded by the first
    // resizeDisplay.
    super.reset(true);
    center.x = centerPreMul.x = xSizeHalf;
    center.y = centerPreMul.y = ySizeHalf;
    center.z = centerPreMul.z = zSizeHalf;
    valTicket = 0;
  }
  
  @Override
  public String toString() {
    return "MPRTranslation ctr=" + center;
  }

}
