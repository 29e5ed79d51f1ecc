package com.dalvelia.renderer.trafo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafoFactory;

import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

class TrafoStackTest {

	/** a trafo of a fixed matrix; null cannot render */
	static class Fixed extends Trafo {
		Matrix4d m;

		Fixed(String id, Matrix4d m) {
			super(id);
			this.m = m;
		}

		public Matrix4d getMatrix(Matrix4d prior) {
			if (m == null)
				return null;
			prior.mul(m);
			return prior;
		}

		public ITrafoView createTrafoView(TrafoStack stack) {
			return null;
		}
	}

	static Matrix4d pan(double x, double y) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.m03 = x;
		m.m13 = y;
		return m;
	}

	static Matrix4d rot90() {
		Matrix4d m = new Matrix4d();
		m.rotZ(Math.PI / 2);
		return m;
	}

	static Matrix4d zoom(double f) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.m00 = f;
		m.m11 = f;
		return m;
	}

	static TrafoStack stack(ITrafo... trafos) {
		return new TrafoStack(new ArrayList<ITrafo>(Arrays.asList(trafos)),
				PatientSpaceTrafoFactory.getInstance().createPatientSpaceTrafo(null), new LocalSpaceTrafo(), null,
				TrafoGeometry.Planar);
	}

	@Test
	void dataPointPassesZoomRotationPanAndComesBack() {
		TrafoStack s = stack(new Fixed("pan", pan(30, 20)), new Fixed("rot", rot90()), new Fixed("zoom", zoom(2)));

		// zoom (20,10), rotation by 90 degrees (-10,20), pan (20,40)
		Point3d p = new Point3d(10, 5, 0);
		s.getDataToDisplay().transform(p);
		assertEquals(20, p.x, 1e-9);
		assertEquals(40, p.y, 1e-9);

		s.getDisplayToData().transform(p);
		assertEquals(10, p.x, 1e-9);
		assertEquals(5, p.y, 1e-9);

		// a trafo is multiplied onto the trafos on its display side
		Point3d q = new Point3d(1, 0, 0);
		s.getStackBefore("zoom").transform(q);
		assertEquals(30, q.x, 1e-9);
		assertEquals(21, q.y, 1e-9);
		Point3d r = new Point3d(1, 0, 0);
		s.getStackAfter("pan").transform(r);
		assertEquals(0, r.x, 1e-9);
		assertEquals(2, r.y, 1e-9);
	}

	@Test
	void trafoNotReadyStopsRendering() {
		Fixed pending = new Fixed("scaletofit", zoom(1));
		TrafoStack s = stack(new Fixed("pan", pan(1, 1)), pending);
		pending.ticket = -1;
		assertEquals(-1, s.getPixelTicket());

		pending.m = null;
		assertNull(s.getState());
		assertNull(s.getDataToDisplay());
	}
}
