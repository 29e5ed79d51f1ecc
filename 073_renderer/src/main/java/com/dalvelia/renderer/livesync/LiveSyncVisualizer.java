package com.dalvelia.renderer.livesync;

import com.dalvelia.renderer.reg.RegistrationContainer;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

import javax.vecmath.Matrix4d;

/**
 * Base of what follows a live sync position (a point in patient space of some frame of reference).
 */
public abstract class LiveSyncVisualizer {

	protected RegistrationContainer cont;

	/**
	 * @return the point in the frame of reference of the stack, null when the two frames are not
	 *         registered
	 */
	protected Point3dFoR checkFor(TrafoStack tStack, Point3dFoR livePoint) {
		String forUid = tStack.getPatientSpaceTrafo().getFoRUid();
		if (forUid.equals(livePoint.getFoRUid())) {
			return livePoint;
		}
		if (cont == null) {
			cont = RegistrationContainer.accessCont();
		}
		Matrix4d trans = cont != null ? cont.get(livePoint.getFoRUid(), forUid) : null;
		if (trans == null) {
			return null;
		}
		Point3dFoR pt = new Point3dFoR(livePoint, forUid);
		trans.transform(pt);
		return pt;
	}
}
