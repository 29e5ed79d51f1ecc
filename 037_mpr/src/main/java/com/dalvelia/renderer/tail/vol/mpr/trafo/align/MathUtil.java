package com.dalvelia.renderer.tail.vol.mpr.trafo.align;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class MathUtil {

  /**
   * Returns the fixed point of the xy part of a 2D affine in a; null when m00 is exactly 1, taken
   * as no rotation. Other singular cases can divide by zero.
   */
  public static Point3d eigenValue( Matrix4d a ) {
    if (a.m00 == 1)
      return null; // all points are eigen points, no unique/determined solution

    Point3d eigen = new Point3d(0,0,0);
    // eigen values for transpose -> solve for "y" column of a
    eigen.x = (a.m01*a.m13 + a.m03 - a.m03*a.m11) / (1-a.m11-a.m00+a.m00*a.m11-a.m01*a.m10);
    eigen.y = (a.m10*eigen.x+a.m13) / (1-a.m11);
    return eigen;
  }
  
  
  /**
   * Keeps only the upper 3x3 and drops translation; m33 is set to 1.
   */
  public static Matrix4d getRotScale( Matrix4d m ) {
    Matrix4d r = new Matrix4d();
    r.m00 = m.m00;
    r.m01 = m.m01;
    r.m02 = m.m02;

    r.m10 = m.m10;
    r.m11 = m.m11;
    r.m12 = m.m12;

    r.m20 = m.m20;
    r.m21 = m.m21;
    r.m22 = m.m22;

    r.m33 = 1;
    return r;
  }
  
  
}
