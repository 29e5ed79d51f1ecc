package com.dalvelia.web.app.host.client.vec;

import com.google.gwt.json.client.JSONArray;

/**
 * A 4x4 transformation matrix (homogeneous coordinates) with the elements as fields mRowColumn.
 */
public class Matrix {

	public double m00, m01, m02, m03;
	public double m10, m11, m12, m13;
	public double m20, m21, m22, m23;
	public double m30, m31, m32, m33;

	/**
	 * Creates the identity.
	 */
	public Matrix() {
		m00 = m11 = m22 = m33 = 1;
	}

	/**
	 * Reads the 16 elements row by row (m00, m01, m02, m03, m10, ...).
	 */
	public Matrix(JSONArray ar) {
		double[] v = new double[16];
		for (int i = 0; i < 16; i++)
			v[i] = ar.get(i).isNumber().doubleValue();
		m00 = v[0];  m01 = v[1];  m02 = v[2];  m03 = v[3];
		m10 = v[4];  m11 = v[5];  m12 = v[6];  m13 = v[7];
		m20 = v[8];  m21 = v[9];  m22 = v[10]; m23 = v[11];
		m30 = v[12]; m31 = v[13]; m32 = v[14]; m33 = v[15];
	}

	/**
	 * Sets this matrix to this * m.
	 */
	public void mul(Matrix m) {
		double r00 = m00 * m.m00 + m01 * m.m10 + m02 * m.m20 + m03 * m.m30;
		double r01 = m00 * m.m01 + m01 * m.m11 + m02 * m.m21 + m03 * m.m31;
		double r02 = m00 * m.m02 + m01 * m.m12 + m02 * m.m22 + m03 * m.m32;
		double r03 = m00 * m.m03 + m01 * m.m13 + m02 * m.m23 + m03 * m.m33;
		double r10 = m10 * m.m00 + m11 * m.m10 + m12 * m.m20 + m13 * m.m30;
		double r11 = m10 * m.m01 + m11 * m.m11 + m12 * m.m21 + m13 * m.m31;
		double r12 = m10 * m.m02 + m11 * m.m12 + m12 * m.m22 + m13 * m.m32;
		double r13 = m10 * m.m03 + m11 * m.m13 + m12 * m.m23 + m13 * m.m33;
		double r20 = m20 * m.m00 + m21 * m.m10 + m22 * m.m20 + m23 * m.m30;
		double r21 = m20 * m.m01 + m21 * m.m11 + m22 * m.m21 + m23 * m.m31;
		double r22 = m20 * m.m02 + m21 * m.m12 + m22 * m.m22 + m23 * m.m32;
		double r23 = m20 * m.m03 + m21 * m.m13 + m22 * m.m23 + m23 * m.m33;
		double r30 = m30 * m.m00 + m31 * m.m10 + m32 * m.m20 + m33 * m.m30;
		double r31 = m30 * m.m01 + m31 * m.m11 + m32 * m.m21 + m33 * m.m31;
		double r32 = m30 * m.m02 + m31 * m.m12 + m32 * m.m22 + m33 * m.m32;
		double r33 = m30 * m.m03 + m31 * m.m13 + m32 * m.m23 + m33 * m.m33;
		m00 = r00; m01 = r01; m02 = r02; m03 = r03;
		m10 = r10; m11 = r11; m12 = r12; m13 = r13;
		m20 = r20; m21 = r21; m22 = r22; m23 = r23;
		m30 = r30; m31 = r31; m32 = r32; m33 = r33;
	}

	/**
	 * Inverts an affine matrix (last row 0 0 0 1) in place: the 3x3 part is inverted and the
	 * translation mapped back through it. A singular 3x3 part gives infinite or NaN elements.
	 */
	public void sparseInvert() {
		double c00 = m11 * m22 - m12 * m21;
		double c01 = m02 * m21 - m01 * m22;
		double c02 = m01 * m12 - m02 * m11;
		double c10 = m12 * m20 - m10 * m22;
		double c11 = m00 * m22 - m02 * m20;
		double c12 = m02 * m10 - m00 * m12;
		double c20 = m10 * m21 - m11 * m20;
		double c21 = m01 * m20 - m00 * m21;
		double c22 = m00 * m11 - m01 * m10;
		double det = m00 * c00 + m01 * c10 + m02 * c20;
		double i00 = c00 / det, i01 = c01 / det, i02 = c02 / det;
		double i10 = c10 / det, i11 = c11 / det, i12 = c12 / det;
		double i20 = c20 / det, i21 = c21 / det, i22 = c22 / det;
		double t0 = -(i00 * m03 + i01 * m13 + i02 * m23);
		double t1 = -(i10 * m03 + i11 * m13 + i12 * m23);
		double t2 = -(i20 * m03 + i21 * m13 + i22 * m23);
		m00 = i00; m01 = i01; m02 = i02; m03 = t0;
		m10 = i10; m11 = i11; m12 = i12; m13 = t1;
		m20 = i20; m21 = i21; m22 = i22; m23 = t2;
		m30 = 0;   m31 = 0;   m32 = 0;   m33 = 1;
	}

	/**
	 * Transforms the point in place, translation included.
	 */
	public void transform(Point3 p) {
		double x = m00 * p.x + m01 * p.y + m02 * p.z + m03;
		double y = m10 * p.x + m11 * p.y + m12 * p.z + m13;
		p.z = m20 * p.x + m21 * p.y + m22 * p.z + m23;
		p.x = x;
		p.y = y;
	}

	/**
	 * Transforms the vector in place, without the translation.
	 */
	public void transform(Vector3 v) {
		double x = m00 * v.x + m01 * v.y + m02 * v.z;
		double y = m10 * v.x + m11 * v.y + m12 * v.z;
		v.z = m20 * v.x + m21 * v.y + m22 * v.z;
		v.x = x;
		v.y = y;
	}
}
