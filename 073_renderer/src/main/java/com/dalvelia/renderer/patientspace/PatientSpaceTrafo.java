package com.dalvelia.renderer.patientspace;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * Maps data coordinates (column, row, slice index) to patient coordinates [mm] as DICOM PS3.3
 * C.7.6.2.1.1 defines: P = S + X&middot;&Delta;c&middot;i + Y&middot;&Delta;r&middot;j, S the Image
 * Position (Patient), X and Y the row and column direction cosines of the Image Orientation
 * (Patient), &Delta;c and &Delta;r the column and row spacing. The third axis steps along the
 * slices.
 * <p>
 * Data without calibrated spacing is measured in pixels until its {@link Calibration} gets a
 * spacing.
 */
public class PatientSpaceTrafo {

	protected IPatientSpaceInfo info;
	protected String forUid;

	/** direction of increasing column index (row direction cosines) */
	protected Vector3d row;
	/** direction of increasing row index (column direction cosines) */
	protected Vector3d col;
	/** step from one slice to the next, unit length */
	protected Vector3d slice;
	/** position of the first voxel */
	protected Vector3d origin;
	protected double zStep;
	protected boolean oriented;

	/** calibration by a user, or by a presentation state */
	protected Calibration calib;
	/** the data has no spacing of its own */
	protected boolean uncalibrated;

	public PatientSpaceTrafo(IPatientSpaceInfo info, String forUid, Vector3d origin, Vector3d row, Vector3d col,
			Vector3d slice, double zStep, boolean oriented) {
		this.info = info;
		this.oriented = oriented;
		calib = info != null ? info.getCalibration() : null;
		uncalibrated = calib != null;
		this.forUid = forUid;
		this.origin = origin;
		this.row = row;
		this.col = col;
		this.slice = slice;
		this.zStep = zStep;
	}

	public IPatientSpaceInfo getInfo() {
		return info;
	}

	public int getXSize() {
		return info != null ? info.getXSize() : 0;
	}

	public int getYSize() {
		return info != null ? info.getYSize() : 0;
	}

	public int getZSize() {
		return info != null ? info.getZSize() : 0;
	}

	public String getFoRUid() {
		return forUid;
	}

	/**
	 * @return the calibration of data without spacing, null for calibrated data
	 */
	public Calibration getCalibration() {
		return calib;
	}

	/**
	 * @return the calibration, created for calibrated data to override its spacing
	 */
	public synchronized Calibration createCalibration() {
		if (calib == null) {
			calib = new Calibration();
		}
		return calib;
	}

	/**
	 * @return true when distances are in mm: calibrated data or data a user calibrated
	 */
	public boolean isCalibrated() {
		return !uncalibrated || calib.isCalibrated();
	}

	/**
	 * @return true when the data tells its orientation in the patient
	 */
	public boolean isOriented() {
		return oriented;
	}

	public boolean isMeasureable() {
		return info != null && info.isMeasureable();
	}

	public String getUnit() {
		return isCalibrated() ? "mm" : "px";
	}

	public String getUnitUCUM() {
		return isCalibrated() ? "UCUM^mm" : "UCUM^{pixels}";
	}

	/**
	 * @return changes when a calibration changes the matrix
	 */
	public int getTicket() {
		Calibration cal = calib;
		return cal == null ? 0 : cal.getTicket();
	}

	public Matrix4d getDataToPatient() {
		double xSp, ySp, zSp;
		Calibration cal = calib;
		double[] sp = cal != null ? cal.getSpacing() : null;
		if (sp != null) {
			xSp = sp[0];
			ySp = sp[1];
			zSp = sp[2];
		} else if (uncalibrated) {
			// not calibrated: one unit per pixel
			xSp = 1.0;
			ySp = 1.0;
			zSp = 1.0;
		} else if (info != null) {
			xSp = info.getXSpacing();
			ySp = info.getYSpacing();
			zSp = zStep;
		} else {
			xSp = 1.0;
			ySp = 1.0;
			zSp = 1.0;
		}
		Matrix4d m = new Matrix4d();
		m.m00 = row.x * xSp;   m.m01 = col.x * ySp;   m.m02 = slice.x * zSp;   m.m03 = origin.x;
		m.m10 = row.y * xSp;   m.m11 = col.y * ySp;   m.m12 = slice.y * zSp;   m.m13 = origin.y;
		m.m20 = row.z * xSp;   m.m21 = col.z * ySp;   m.m22 = slice.z * zSp;   m.m23 = origin.z;
		m.m33 = 1.0;
		return m;
	}

	public Matrix4d getPatientToData() {
		Matrix4d m = getDataToPatient();
		m.invert();
		return m;
	}

	public String toString() {
		return "PatientSpace " + forUid + " " + getDataToPatient();
	}
}
