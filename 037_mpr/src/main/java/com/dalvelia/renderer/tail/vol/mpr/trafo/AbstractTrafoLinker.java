/*
 * Maps points and rotation matrices from one trafo stack's frame of reference into another's. When
 * the frame UIDs match, only the stacks' own data-to-patient and patient-to-data matrices are
 * used. When they differ, a registration matrix is looked up in a RegistrationContainer. That
 * container is fetched once through a synchronous accessRegistration event sent to "reg.handler"
 * and then cached in cont. Both transforms return null when no registration exists between the two
 * frames.
 */
package com.dalvelia.renderer.tail.vol.mpr.trafo;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.reg.RegistrationContainer;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class AbstractTrafoLinker {

  protected static final int eventAccessRegistration = EventManager.getEventId("accessRegistration");
  
  protected RegistrationContainer cont;
  
  protected Point3d transform( TrafoStack tStack, Point3dFoR pt ) {
    PatientSpaceTrafo pst = tStack.getPatientSpaceTrafo();
    String cFor = pt.getFoRUid();
    String tFor = pst.getFoRUid();
    // Same frame: the caller's point object itself is returned, not a copy.
    if (cFor.equals(tFor))
      return pt;
    assureCont();
    Matrix4d mat = cont.get(cFor,tFor);
    if (mat == null)
      return null;
    // Copying keeps the caller's point unchanged by the registration transform.
    Point3d p = new Point3d(pt);
    mat.transform(p);
    return p;
  }

  
  
  protected Matrix4d transform( TrafoStack tStack, TrafoStack fStack, Matrix4d rotation ) {
    PatientSpaceTrafo fTra = fStack.getPatientSpaceTrafo();
    PatientSpaceTrafo tTra = tStack.getPatientSpaceTrafo();
    String fFor = fTra.getFoRUid();
    String tFor = tTra.getFoRUid();
    Matrix4d f_d2p = fTra.getDataToPatient();
    Matrix4d t_p2d = tTra.getPatientToData();
    if (fFor.equals(tFor)) {
      Matrix4d t_d2p = tTra.getDataToPatient();
      // Matching data-to-patient mappings within 1e-8 mean both stacks share data space, so the
      // same rotation instance is returned.
      if (f_d2p.epsilonEquals(t_d2p,1e-8))
        return rotation;
      Matrix4d f_p2d = fTra.getPatientToData();
      
      // rotation in f_d -> f_p -> to patient1 -> transformed patient2 -> t_p -> t_d
      Matrix4d newRot = new Matrix4d();
      newRot.setIdentity();
      newRot.mul( t_p2d );
      newRot.mul( f_d2p );
      newRot.mul( rotation );
      newRot.mul( f_p2d );
      newRot.mul( t_d2p );
      return newRot;
    }
    // Different frames: f2t_d chains from-data to patient, registration to the target patient
    // space, then to target data. The rotation is conjugated as f2t_d * rotation * inverse(f2t_d),
    // so it acts in the target's data space.
    assureCont();
    Matrix4d f2t_p = cont.get(fFor,tFor);
    if (f2t_p == null)
      return null;
    Matrix4d t2f_p = cont.get(tFor,fFor);
    if (t2f_p == null)
      return null;
    Matrix4d f2t_d = new Matrix4d();
    f2t_d.setIdentity();
    f2t_d.mul( t_p2d );
    f2t_d.mul( f2t_p );
    f2t_d.mul( f_d2p );
    Matrix4d t2f_d = new Matrix4d( f2t_d );
    t2f_d.invert();
    Matrix4d r = new Matrix4d();
    r.setIdentity();
    r.mul( f2t_d );
    r.mul( rotation );
    r.mul( t2f_d );
    return r;
  }
  
  /**
   * The event is sent only while cont is null; once a container is stored, later calls reuse it.
   */
  private void assureCont() {
    if (cont != null)
      return;
    IEvent acc = EventManager.getInstance().createEvent(eventAccessRegistration);
    acc.setDestination(null, "reg.handler");
    IResultInfo res = acc.sendSync();
    cont = (RegistrationContainer)res.get("reg.handler");
  }
  
}
