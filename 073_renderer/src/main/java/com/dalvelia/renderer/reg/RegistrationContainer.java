package com.dalvelia.renderer.reg;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Matrix4d;

/**
 * Registrations between frames of reference: matrices from the patient space of one frame of
 * reference to that of another. The session's container is held by the handler at "reg.handler".
 */
public class RegistrationContainer {

	protected static final int eventAccessRegistration = EventManager.getEventId("accessRegistration");

	protected Map<String, Matrix4d> regs = new HashMap<String, Matrix4d>();

	/**
	 * @return the container of the session, null when there is no registration handler
	 */
	public static RegistrationContainer accessCont() {
		IEvent acc = EventManager.getInstance().createEvent(eventAccessRegistration);
		acc.setDestination(null, "reg.handler");
		IResultInfo res = acc.sendSync();
		return res != null ? (RegistrationContainer) res.get("reg.handler") : null;
	}

	/**
	 * Adds the registration and its inverse.
	 */
	public synchronized void add(String srcFoR, String dstFoR, Matrix4d src2dst) {
		regs.put(srcFoR + "|" + dstFoR, new Matrix4d(src2dst));
		Matrix4d inv = new Matrix4d(src2dst);
		inv.invert();
		regs.put(dstFoR + "|" + srcFoR, inv);
	}

	/**
	 * @return patient space of srcFoR to that of dstFoR, null when not registered
	 */
	public synchronized Matrix4d get(String srcFoR, String dstFoR) {
		Matrix4d m = regs.get(srcFoR + "|" + dstFoR);
		return m == null ? null : new Matrix4d(m);
	}
}
