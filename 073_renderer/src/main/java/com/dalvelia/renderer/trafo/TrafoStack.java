package com.dalvelia.renderer.trafo;

import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.monitorspace.MonitorSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.registration.RegistrationTrafo;
import com.dalvelia.utils.IntHashtable;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * The chain of trafos that maps the data of a renderer into its display.
 * <p>
 * The trafos are kept from the display side to the data side: the matrix of the stack is
 * T<sub>0</sub>&middot;T<sub>1</sub>&middot;...&middot;T<sub>n</sub>, so a data point passes
 * T<sub>n</sub> first. Each trafo gets the product of the trafos before it ({@link #getStackBefore})
 * and multiplies its own matrix onto it. The patient space trafo maps the data to patient
 * coordinates, the local space trafo maps the display to what the client shows, the monitor space
 * trafo knows the size of a display pixel. A stack with a registration follows the stack it is
 * registered to (fusion). The trafos are fixed when the stack is made; reading the matrices takes no
 * lock, as a trafo may ask the stacks it is linked to (scale to fit), which paint on other threads.
 */
public class TrafoStack implements Cloneable {

	protected List<ITrafo> trafos;
	protected PatientSpaceTrafo pTrafo;
	protected LocalSpaceTrafo lTrafo;
	protected MonitorSpaceTrafo mTrafo = new MonitorSpaceTrafo();
	protected RegistrationTrafo rTrafo;
	protected TrafoGeometry geo;

	protected int dispWi;
	protected int dispHi;

	/**
	 * raised by everything that changes the stack besides the trafo tickets
	 */
	protected int ticket;

	public TrafoStack(List<ITrafo> trafos, PatientSpaceTrafo pTrafo, LocalSpaceTrafo lTrafo, RegistrationTrafo rTrafo,
			TrafoGeometry geo) {
		this.trafos = trafos;
		this.pTrafo = pTrafo;
		this.lTrafo = lTrafo;
		this.rTrafo = rTrafo;
		this.geo = geo;
	}

	/**
	 * @return the stack this one follows, null when it has its own trafos
	 */
	protected TrafoStack master() {
		return rTrafo != null ? rTrafo.getMaster() : null;
	}

	protected int indexOf(String id) {
		for (int i = 0; i < trafos.size(); i++) {
			if (id.equals(trafos.get(i).getId())) {
				return i;
			}
		}
		return -1;
	}

	public ITrafo getTrafo(String id) {
		TrafoStack master = master();
		if (master != null) {
			return master.getTrafo(id);
		}
		int idx = indexOf(id);
		return idx < 0 ? null : trafos.get(idx);
	}

	/**
	 * @return a view of the trafo with the given id, null when the stack has none
	 */
	public ITrafoView createTrafoView(String id) {
		TrafoStack master = master();
		if (master != null) {
			return master.createTrafoView(id);
		}
		ITrafo trafo = getTrafo(id);
		return trafo == null ? null : trafo.createTrafoView(this);
	}

	public int size() {
		return trafos.size();
	}

	public ITrafo get(int idx) {
		return trafos.get(idx);
	}

	public PatientSpaceTrafo getPatientSpaceTrafo() {
		return pTrafo;
	}

	public LocalSpaceTrafo getLocalSpaceTrafo() {
		return lTrafo;
	}

	public MonitorSpaceTrafo getMonitorSpaceTrafo() {
		return mTrafo;
	}

	public TrafoGeometry getGeometry() {
		return geo;
	}

	public int getDispWidth() {
		return dispWi;
	}

	public int getDispHeight() {
		return dispHi;
	}

	public synchronized void resizeDisplay(int width, int height) {
		if (width != dispWi || height != dispHi) {
			ticket++;
		}
		dispWi = width;
		dispHi = height;
		for (int i = 0; i < trafos.size(); i++) {
			trafos.get(i).resizeDisplay(width, height, pTrafo.getInfo());
		}
	}

	/**
	 * Makes the stack compute its matrices anew, e.g. after a trafo got linked.
	 */
	public synchronized void refreshInitialization() {
		ticket++;
	}

	/**
	 * @return ticket of all trafos that change the pixels, -1 while one of them is not ready
	 */
	public int getPixelTicket() {
		TrafoStack master = master();
		if (master != null) {
			int t = master.getPixelTicket();
			return t < 0 ? -1 : t + ticket + pTrafo.getTicket();
		}
		return sumTickets(trafos.size());
	}

	/**
	 * @return ticket of the trafos before (display side of) the given one, -1 while one is not ready
	 */
	public int getPixelTicketBefore(String id) {
		int idx = indexOf(id);
		return sumTickets(idx < 0 ? trafos.size() : idx);
	}

	protected int sumTickets(int to) {
		int sum = ticket + pTrafo.getTicket();
		for (int i = 0; i < to; i++) {
			int t = trafos.get(i).getPixelTicket();
			if (t < 0) {
				return -1;
			}
			sum += t;
		}
		return sum;
	}

	/**
	 * @return product of the trafos from index from (incl.) to index to (excl.); null when one of them
	 *         can not render now
	 */
	protected Matrix4d product(int from, int to) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		for (int i = from; i < to && m != null; i++) {
			m = trafos.get(i).getMatrix(m);
		}
		return m;
	}

	/**
	 * @return the matrix the given trafo is multiplied onto: the trafos on its display side
	 */
	public Matrix4d getStackBefore(String id) {
		int idx = indexOf(id);
		return product(0, idx < 0 ? trafos.size() : idx);
	}

	public Matrix4d getStackBeforeIncluding(String id) {
		int idx = indexOf(id);
		return product(0, idx < 0 ? trafos.size() : idx + 1);
	}

	/**
	 * @return the trafos on the data side of the given one
	 */
	public Matrix4d getStackAfter(String id) {
		int idx = indexOf(id);
		return product(idx + 1, trafos.size());
	}

	/**
	 * @return the trafos between the two given ones (both excluded)
	 */
	public Matrix4d getStackAfterUntil(String id, String untilId) {
		int idx = indexOf(id);
		int until = indexOf(untilId);
		return product(idx + 1, until < 0 ? trafos.size() : until);
	}

	/**
	 * @return the matrices of the stack, null while it can not be rendered
	 */
	public TrafoState getState() {
		Matrix4d da2di = computeDataToDisplay();
		if (da2di == null || da2di.determinant() == 0) {
			return null;
		}
		return new TrafoState(da2di);
	}

	protected Matrix4d computeDataToDisplay() {
		TrafoStack master = master();
		if (master != null) {
			Matrix4d m = master.getPatientToDisplay();
			if (m == null) {
				return null;
			}
			m.mul(rTrafo.getMatrix());
			m.mul(pTrafo.getDataToPatient());
			return m;
		}
		return product(0, trafos.size());
	}

	public Matrix4d getDataToDisplay() {
		TrafoState state = getState();
		return state == null ? null : state.getDataToDisplay();
	}

	public Matrix4d getDisplayToData() {
		TrafoState state = getState();
		return state == null ? null : state.getDisplayToData();
	}

	public Matrix4d getPatientToDisplay() {
		Matrix4d m = getDataToDisplay();
		if (m == null) {
			return null;
		}
		m.mul(pTrafo.getPatientToData());
		return m;
	}

	public Matrix4d getDisplayToPatient() {
		Matrix4d m = getPatientToDisplay();
		if (m == null) {
			return null;
		}
		m.invert();
		return m;
	}

	/**
	 * Maps a point of what the client shows (local space) in place to patient coordinates.
	 */
	public void transformVisibleToPatient(Point3d pt) {
		lTrafo.getLocalToDisplay().transform(pt);
		getDisplayToPatient().transform(pt);
	}

	/**
	 * @return scale of the scale-to-fit trafo, 1 when the stack has none
	 */
	public double getScaleToFit() {
		for (int i = 0; i < trafos.size(); i++) {
			if (trafos.get(i).getId().endsWith("scaletofit")) {
				Matrix4d before = product(0, i);
				Matrix4d incl = product(0, i + 1);
				if (before == null || incl == null) {
					return 1.0;
				}
				return incl.getScale() / before.getScale();
			}
		}
		return 1.0;
	}

	public String getUnit() {
		return pTrafo.getUnit();
	}

	public String getUnitCm() {
		return pTrafo.isCalibrated() ? "cm" : pTrafo.getUnit();
	}

	/**
	 * Sets all trafos between two stacks of neighbouring slices.
	 */
	public void blend(TrafoStack prev, TrafoStack next, TrafoStack prevPrev, TrafoStack nextNext, double factor) {
		for (int i = 0; i < trafos.size(); i++) {
			String id = trafos.get(i).getId();
			ITrafoView view = trafos.get(i).createTrafoView(this);
			ITrafoView prevView = prev.createTrafoView(id);
			ITrafoView nextView = next.createTrafoView(id);
			if (view != null && prevView != null && nextView != null) {
				view.blend(prev, next, prevPrev, nextNext, prevView, nextView, factor);
			}
		}
	}

	public void reset() {
		reset(true);
	}

	public synchronized void reset(boolean resetLinks) {
		for (int i = 0; i < trafos.size(); i++) {
			trafos.get(i).reset(resetLinks);
		}
		lTrafo.reset();
		ticket++;
	}

	/**
	 * Releases the trafos when the renderer goes.
	 */
	public synchronized void finish() {
		for (int i = 0; i < trafos.size(); i++) {
			trafos.get(i).finish();
		}
	}

	public TrafoStack clone() {
		return clone(null);
	}

	/**
	 * @param dsMap display set mapping for linked trafos, may be null
	 */
	public synchronized TrafoStack clone(IntHashtable<int[]> dsMap) {
		try {
			TrafoStack c = (TrafoStack) super.clone();
			c.trafos = new ArrayList<ITrafo>(trafos.size());
			for (int i = 0; i < trafos.size(); i++) {
				c.trafos.add(trafos.get(i).clone(dsMap));
			}
			c.lTrafo = lTrafo.clone();
			c.mTrafo = mTrafo.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public String toString() {
		StringBuilder buf = new StringBuilder("TrafoStack " + dispWi + "x" + dispHi);
		for (int i = 0; i < trafos.size(); i++) {
			buf.append("\n  ").append(trafos.get(i));
		}
		return buf.toString();
	}
}
