package com.dalvelia.renderer.trafo;

import javax.vecmath.Matrix4d;

/**
 * One-line text of a matrix for logs.
 */
public class MatrixFormatter {

	public static String toString(Matrix4d m) {
		if (m == null) {
			return "null";
		}
		StringBuilder buf = new StringBuilder("[");
		for (int r = 0; r < 4; r++) {
			if (r > 0) {
				buf.append("; ");
			}
			for (int c = 0; c < 4; c++) {
				if (c > 0) {
					buf.append(' ');
				}
				buf.append(String.format(java.util.Locale.ROOT, "%.4g", m.getElement(r, c)));
			}
		}
		return buf.append(']').toString();
	}
}
