package com.dalvelia.seg.tasks;

import com.dalvelia.renderer.vol.ILineIterator;
import com.dalvelia.seg.tasks.vessels.SamplingSphere;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Holds the sampling state (sphere, lut, line iterator) and static eigen and covariance helpers
 * for voxel classification; the Loc and Type constants are plain int codes.
 */
public class VoxelCriteria
{
  public static final int LocRegular = 0;
  public static final int LocTop = 1;
  public static final int LocBottom = 2;
  
  public static final int TypeRadi = 0;
  public static final int TypeAxis = 1;
  public static final int TypeNois = 2;
  
  protected SamplingSphere ss;
  protected int[]          lut;
  protected ILineIterator  lin;

  /* debug */
  protected int[]          ptsType; // type of point rad/axis/texture
  protected Point3d[]      ptsSamUnit;

  /**
   * computes the largest eigenvalue
   * of the given covariance matrix, or 0 if not possible.
   * The eigenvector is returned as vec (x,y,z)
   */
  public static double computeMaxEigenvector(final Matrix4d m, final Vector3d v, final int itr)
  {
    v.x = 1.0;
    v.y = 0.0;
    v.z = 0.0;
    
    /* power iteration */
    double xE=0, yE=0, zE=0, vE=0, length=0;
    final Vector3d t = new Vector3d();
    // Each step multiplies by m and renormalises; length ends as the norm of m applied to the
    // previous unit vector, which tends to the dominant eigenvalue's magnitude.
    for (int n=0; n<itr; n++)
    {
      //t = m.. v
      t.x = m.m00 * v.x + m.m01 * v.y + m.m02 * v.z;
      t.y = m.m10 * v.x + m.m11 * v.y + m.m12 * v.z;
      t.z = m.m20 * v.x + m.m21 * v.y + m.m22 * v.z;
      
      length = Math.sqrt(t.x*t.x+t.y*t.y+t.z*t.z);
      // A zero product means v lies in the null space; v keeps its last unit value and length
      // stays 0.
      if (length==0) break;
      v.x = t.x/length;
      v.y = t.y/length;
      v.z = t.z/length;
    }
    // Saves the first run's result before v is reused for the second start vector.
    xE = v.x; yE = v.y; zE = v.z;
    vE = length;
    
    /* power iteration with other start vector
     * and return the larger one 
     */
    v.x = 0.0;
    v.y = 1.0;
    v.z = 0.0;
    
    length = 0;
    for (int n=0; n<itr; n++)
    {
      //t = m.. v
      t.x = m.m00 * v.x + m.m01 * v.y + m.m02 * v.z;
      t.y = m.m10 * v.x + m.m11 * v.y + m.m12 * v.z;
      t.z = m.m20 * v.x + m.m21 * v.y + m.m22 * v.z;
      
      length = Math.sqrt(t.x*t.x+t.y*t.y+t.z*t.z);
      if (length==0) break;
      v.x = t.x/length;
      v.y = t.y/length;
      v.z = t.z/length;
    }
    
    // On a tie the second run's vector is kept.
    if (vE>length)
    {
      v.x = xE;
      v.y = yE;
      v.z = zE;
      length = vE;
    }
    
    return length;
  }
  
  /**
   * compute a 3x3 covariance matrix out of a list of sampling points
   * @param pts list of sampling points
   * @param ctr center point
   * @return covariance matrix
   */
  public static Matrix4d computeCovarianceMatrix(Point3d[] pts, Point3d ctr)
  {
    /* compute covariance matrix */
    final Matrix4d m = new Matrix4d();
    // The matrix is unnormalised (no division by the point count); an empty array gives an
    // all-zero matrix, for which computeMaxEigenvector returns 0.
    for (int i=0; i<pts.length; i++)
    {
      Point3d pt = pts[i];
      final double pX = pt.x - ctr.x;
      final double pY = pt.y - ctr.y;
      final double pZ = pt.z - ctr.z;
      m.m00 += pX*pX; m.m01 += pX*pY; m.m02 += pX*pZ;
      m.m10 += pY*pX; m.m11 += pY*pY; m.m12 += pY*pZ;
      m.m20 += pZ*pX; m.m21 += pZ*pY; m.m22 += pZ*pZ;
    }
    return m;
  }
  
  public Point3d[] lastPtsUnit(){ return ptsSamUnit; }
  
  public int[] lastTypes(){ return ptsType; }

  /* debug methods */
  public Vector3d lastAxisUnit(){ return null; }
  
  public SamplingSphere getSamplingSphere(){ return ss; }
  
  public int[] getLut(){ return lut; }

  public String dumpDebug(){ return ""; }
}
