/*
 * Per-stack view of an MPRAlignTrafo. Center changes are tagged with this stack's frame of
 * reference and passed to the shared linker, which applies them to every linked trafo.
 */
package com.dalvelia.renderer.tail.vol.mpr.trafo.align;

import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class MPRAlign implements ITrafoView {

  protected MPRAlignTrafo trafo;
  protected TrafoStack tStack;

  public MPRAlign( MPRAlignTrafo myTrafo, TrafoStack tStack ) {
    this.trafo = myTrafo;
    this.tStack = tStack;
  }

  public void setCenterPat( Point3d center, Point3d centerPreMul ) {
    trafo.getLinker().setCenterPat( new Point3dFoR(center,tStack.getPatientSpaceTrafo().getFoRUid()));
  }
  
  /**
   * The center arrives in the linked stack's patient coordinates. The patient-to-data matrix
   * converts it to data coordinates, which setMPRCenter expects.
   */
  static void setCenterPatInt( MPRAlignTrafo trafo, TrafoStack tStack, Point3d center ) {
    Matrix4d pa2da = tStack.getPatientSpaceTrafo().getPatientToData();
    Point3d centerPat = new Point3d(center);
    pa2da.transform(centerPat);
    trafo.setMPRCenter(centerPat);
  }
  

  public void blend(TrafoStack prevStack, TrafoStack nextStack, TrafoStack prevPrevStack, TrafoStack nextNextStack, ITrafoView prev, ITrafoView next, double factor) {
  }

  public Point3d[] getDebugPoints() {
    return trafo.getDebugPoints();
  }

  public void setRendererId( String id ) {
    // Stores the id on the trafo's dbgRenId field.
    trafo.dbgRenId = id;
  }
}
