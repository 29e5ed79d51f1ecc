package com.dalvelia.renderer.patientspace;

import javax.vecmath.Vector3d;

/**
 * Anatomical directions of the patient coordinate system (DICOM PS3.3 C.7.6.1.1.1): x to the
 * patient's left, y to posterior, z to head.
 */
public class PatientSpaceUtils {

	/**
	 * @param dir one of L, R, A, P, H, F
	 * @return unit vector pointing to that direction, the null vector for other letters
	 */
	public static Vector3d mapAnatomicalOrientation(char dir) {
		switch (Character.toUpperCase(dir)) {
		case 'L':
			return new Vector3d(1, 0, 0);
		case 'R':
			return new Vector3d(-1, 0, 0);
		case 'P':
			return new Vector3d(0, 1, 0);
		case 'A':
			return new Vector3d(0, -1, 0);
		case 'H':
			return new Vector3d(0, 0, 1);
		case 'F':
			return new Vector3d(0, 0, -1);
		default:
			return new Vector3d();
		}
	}
}
