package com.dalvelia.renderer.patientspace;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.util.DcmValue;

import java.util.List;

import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Creates the patient space of a renderer from the Image Plane module of its data, or from the
 * Patient Orientation of a projection image; data without either lies in the plane z=0 with the
 * axes of the patient.
 */
public class PatientSpaceTrafoFactory {

	protected static final PatientSpaceTrafoFactory instance = new PatientSpaceTrafoFactory();

	public static PatientSpaceTrafoFactory getInstance() {
		return instance;
	}

	/**
	 * @param info null for data without place in a patient
	 */
	public PatientSpaceTrafo createPatientSpaceTrafo(IPatientSpaceInfo info) {
		IInstance inst = info != null ? info.getDicomObject() : null;
		DicomObject dcm = inst != null ? inst.getDicomObject() : null;

		Vector3d row = new Vector3d(1, 0, 0);
		Vector3d col = new Vector3d(0, 1, 0);
		Vector3d normal = dcm != null ? DcmValue.getImageOrientation(dcm, row, col) : null;
		// (0020,0020) Patient Orientation: the directions of the rows and columns of a projection image
		String[] po = normal == null && dcm != null ? dcm.getStrings(0x00200020) : null;
		if (po != null && po.length >= 2 && !po[0].isEmpty() && !po[1].isEmpty()) {
			row.set(PatientSpaceUtils.mapAnatomicalOrientation(po[0].charAt(0)));
			col.set(PatientSpaceUtils.mapAnatomicalOrientation(po[1].charAt(0)));
			normal = new Vector3d();
			normal.cross(row, col);
			normal = normal.length() > 0 ? normal : null;
		}
		boolean oriented = normal != null;
		if (normal == null) {
			row.set(1, 0, 0);
			col.set(0, 1, 0);
			normal = new Vector3d(0, 0, 1);
		}
		normal.normalize();

		Vector3d origin = new Vector3d();
		double[] pos = dcm != null ? dcm.getDoubles(Tag.ImagePositionPatient) : null;
		if (pos != null && pos.length >= 3) {
			origin.set(pos[0], pos[1], pos[2]);
		}

		// slices step from the first to the last instance of a volume
		Vector3d slice = normal;
		double zStep = info != null ? info.getZSpacing() : 1.0;
		List<IInstance> insts = info != null ? info.getImageSet() : null;
		if (insts != null && insts.size() > 1) {
			double[] first = insts.get(0).getDicomObject().getDoubles(Tag.ImagePositionPatient);
			double[] last = insts.get(insts.size() - 1).getDicomObject().getDoubles(Tag.ImagePositionPatient);
			if (first != null && last != null && first.length >= 3 && last.length >= 3) {
				Vector3d step = new Vector3d(last[0] - first[0], last[1] - first[1], last[2] - first[2]);
				if (step.length() > 0) {
					step.scale(1.0 / (insts.size() - 1));
					zStep = step.length();
					step.normalize();
					slice = step;
				}
			}
		}

		String forUid = dcm != null ? DcmValue.getFrameOfReferenceUid(dcm) : "NULL";
		return new PatientSpaceTrafo(info, forUid, origin, row, col, slice, zStep, oriented);
	}
}
