package com.dalvelia.renderer.patientspace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvelia.dicom.IInstance;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.jupiter.api.Test;

class PatientSpaceTrafoTest {

	static IInstance instance(DicomObject dcm) {
		return (IInstance) Proxy.newProxyInstance(IInstance.class.getClassLoader(), new Class<?>[] { IInstance.class },
				(p, m, a) -> "getDicomObject".equals(m.getName()) ? dcm : null);
	}

	/** an image of 64 x 32 pixels, column spacing xSp, row spacing ySp */
	static IPatientSpaceInfo info(DicomObject dcm, double xSp, double ySp, Calibration cal) {
		IInstance inst = instance(dcm);
		return new IPatientSpaceInfo() {
			public IInstance getDicomObject() { return inst; }
			public List<IInstance> getImageSet() { return null; }
			public double getXSpacing() { return xSp; }
			public double getYSpacing() { return ySp; }
			public double getZSpacing() { return 1.0; }
			public double getZScale() { return 1.0; }
			public int getXSize() { return 64; }
			public int getYSize() { return 32; }
			public int getZSize() { return 0; }
			public Calibration getCalibration() { return cal; }
			public boolean isMeasureable() { return true; }
		};
	}

	@Test
	void pixelMapsToPatientByPositionOrientationAndSpacing() {
		// sagittal: rows run to posterior, columns to the feet; rows 0.8 mm apart, columns 0.5 mm
		DicomObject dcm = new BasicDicomObject();
		dcm.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { 10, -20, 30 });
		dcm.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] { 0, 1, 0, 0, 0, -1 });
		dcm.putString(Tag.FrameOfReferenceUID, VR.UI, "1.2.3");
		PatientSpaceTrafo t = PatientSpaceTrafoFactory.getInstance().createPatientSpaceTrafo(info(dcm, 0.5, 0.8, null));

		// column 4, row 10: S + X * 0.5 * 4 + Y * 0.8 * 10
		Point3d p = new Point3d(4, 10, 0);
		t.getDataToPatient().transform(p);
		assertEquals(10, p.x, 1e-9);
		assertEquals(-18, p.y, 1e-9);
		assertEquals(22, p.z, 1e-9);

		t.getPatientToData().transform(p);
		assertEquals(4, p.x, 1e-9);
		assertEquals(10, p.y, 1e-9);
		assertEquals("1.2.3", t.getFoRUid());
		assertEquals("mm", t.getUnit());
	}

	@Test
	void uncalibratedDataIsInPixelsUntilCalibrated() {
		Calibration cal = new Calibration();
		PatientSpaceTrafo t = PatientSpaceTrafoFactory.getInstance().createPatientSpaceTrafo(
				info(new BasicDicomObject(), 0.3, 0.3, cal));
		Vector3d v = new Vector3d(1, 0, 0);
		t.getDataToPatient().transform(v);
		assertEquals(1, v.length(), 1e-9);
		assertEquals("px", t.getUnit());

		int ticket = t.getTicket();
		cal.setSpacing(0.2, 0.2, 1);
		v.set(1, 0, 0);
		t.getDataToPatient().transform(v);
		assertEquals(0.2, v.length(), 1e-9);
		assertEquals("mm", t.getUnit());
		assertEquals(ticket + 1, t.getTicket());
	}
}
