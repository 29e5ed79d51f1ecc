package com.dalvelia.thirdparty.vecmath;

import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple3d;

public class Util {
    /**
     * Judges if a matrix is an identity or not.
     * 
     * @param matrix
     *            The matrix to check.
     * @return true if the matrix is exactly the identity.
     */
    public static boolean isIdentity(Matrix4d matrix) {
	for (int row = 0; row < 4; row++)
	    for (int col = 0; col < 4; col++) {
		double e = matrix.getElement(row, col);
		// Exact comparison with no tolerance. -0.0 counts as 0.0, and any NaN fails.
		if (row == col && e != 1.0 || row != col && e != 0.0)
		    return false;
	    }

	return true;
    }

    /**
     * Gets an identity matrix.
     * 
     * @return a new identity matrix.
     */
    public static Matrix4d getIdentity() {
	Matrix4d identity = new Matrix4d();
	identity.setIdentity();
	return identity;
    }
    
    /**
     * Rounds a tuple in place to the given number of decimal places.
     */
    public static void round(Tuple3d t, int digits) {
	// factor is 10^digits. Zero or negative digits give 1, which rounds to whole numbers.
	double factor = 1;
	for (int n = 0; n < digits; n++)
	    factor *= 10;
	// Adding 0.5 and then taking the floor rounds half up. Example: 1.236 with
	// digits 2 gives 124 / 100 = 1.24.
	t.x = Math.floor(t.x * factor + 0.5) / factor;
	t.y = Math.floor(t.y * factor + 0.5) / factor;
	t.z = Math.floor(t.z * factor + 0.5) / factor;
	}
}
