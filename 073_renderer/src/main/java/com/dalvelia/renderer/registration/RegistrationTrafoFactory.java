package com.dalvelia.renderer.registration;

import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.reg.RegistrationContainer;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;

public class RegistrationTrafoFactory {

	protected static final RegistrationTrafoFactory instance = new RegistrationTrafoFactory();

	public static RegistrationTrafoFactory getInstance() {
		return instance;
	}

	/**
	 * @param master the stack to fuse with, null for a renderer of its own
	 * @return null without master
	 */
	public RegistrationTrafo createRegistrationTrafo(TrafoStack master, PatientSpaceTrafo pTrafo) {
		if (master == null) {
			return null;
		}
		return new RegistrationTrafo(master, createRegistrationTrafo(pTrafo, master.getPatientSpaceTrafo()));
	}

	/**
	 * @return patient space of src to that of dst: identity in one frame of reference or without a
	 *         known registration
	 */
	public Matrix4d createRegistrationTrafo(PatientSpaceTrafo src, PatientSpaceTrafo dst) {
		Matrix4d m = null;
		if (!src.getFoRUid().equals(dst.getFoRUid())) {
			RegistrationContainer cont = RegistrationContainer.accessCont();
			if (cont != null) {
				m = cont.get(src.getFoRUid(), dst.getFoRUid());
			}
		}
		if (m == null) {
			m = new Matrix4d();
			m.setIdentity();
		}
		return m;
	}
}
