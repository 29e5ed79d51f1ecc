/*
 * A per-stack view onto an MPRTranslationTrafo, which moves the center of the MPR plane.
 * setCenterPat tags the given points with the stack's frame of reference and hands them to the
 * shared TrafoLinker. The linker converts them for each linked stack and calls setCenterPatInt,
 * which maps them from patient to data coordinates before they reach the trafo. blend animates
 * between two views by interpolating both centers.
 */
package com.dalvelia.renderer.tail.vol.mpr.trafo.trans;

import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class MPRTranslation implements ITrafoView {
  
  protected MPRTranslationTrafo trafo;
  protected TrafoStack tStack;
  
  public MPRTranslation(MPRTranslationTrafo trafo, TrafoStack tStack) {
    this.trafo = trafo;
    this.tStack = tStack;
  }
  
  public TrafoLinker getLinker() {
    return trafo.getLinker();
  }
  
  /**
   * The points are in this stack's patient coordinates; the linker, not this view, updates every
   * linked trafo, this one included.
   */
  public void setCenterPat(Point3d center, Point3d centerPreMul) {
    Point3dFoR ctr = new Point3dFoR(center, tStack.getPatientSpaceTrafo().getFoRUid());
    Point3dFoR cPM = new Point3dFoR(centerPreMul, tStack.getPatientSpaceTrafo().getFoRUid());
    trafo.getLinker().setCenterPat(ctr, cPM);
  }
  
  static void setCenterPatInt(MPRTranslationTrafo trafo, TrafoStack tStack, Point3d center, Point3d centerPreMul) {
    Matrix4d pa2da = tStack.getPatientSpaceTrafo().getPatientToData();
    // Copies are taken because transform works in place and must not change the caller's points.
    Point3d centerPat = new Point3d(center);
    Point3d centerPreMulPat = new Point3d(centerPreMul);
    pa2da.transform(centerPat);
    pa2da.transform(centerPreMulPat);
    // The data-to-display matrix lets the trafo tell whether the new center lies off the displayed
    // plane.
    trafo.setMPRCenter(centerPat, centerPreMulPat, tStack.getDataToDisplay());
  }
  
  public Point3d getCenterPreMulObj() {
    return trafo.getMPRCenterPreMul();
  }
  
  public Point3d getCenterObj() {
    return trafo.getMPRCenter();
  }
  
  public Point3d[] getDebugPoints() {
    return trafo.getDebugPoints();
  }
  
  public void setRendererId(String id) {
    trafo.dbgRenId = id;
  }
  
  @Override
  public void blend(TrafoStack prevStack, TrafoStack nextStack, TrafoStack prevPrevStack, TrafoStack nextNextStack,
      ITrafoView prev, ITrafoView next, double factor) {
    // the plane moves along its normal from the center of prev to the center of next
    Point3d center = new Point3d(), centerPreMul = new Point3d();
    // Factor 0 gives prev's centers and 1 gives next's; for example, z=10 and z=20 with factor
    // 0.25 give z=12.5. Both views must be MPRTranslation or the casts throw.
    center.interpolate(((MPRTranslation) prev).getCenterObj(), ((MPRTranslation) next).getCenterObj(), factor);
    centerPreMul.interpolate(((MPRTranslation) prev).getCenterPreMulObj(), ((MPRTranslation) next).getCenterPreMulObj(), factor);
    trafo.setMPRCenter(center, centerPreMul, tStack.getDataToDisplay());
  }
  
}
