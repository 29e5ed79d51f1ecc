/*
 * Precomputes HEALPix pixel-centre directions for a given resolution. Each direction is kept as a
 * unit vector and as a vector rescaled per axis into voxel steps. Index i selects the same
 * direction in both arrays and in the angle getters, which query the HEALPix index on each call.
 * If setup throws, the stack trace is printed and construction still completes.
 */
package com.dalvelia.seg.tasks.vessels;

import com.dalvelia.renderer.vol.IVolume;

import healpix.core.HealpixIndex;
import healpix.essentials.Pointing;
import healpix.essentials.Vec3;

import javax.vecmath.Vector3d;

/**
 * Create direction sampling along the HEALPIX algorithm for a given step
 * length.
 */
public class SamplingSphere {

  protected HealpixIndex heal;

  /** Sampling directions (scaled by the 'real' size). */
  protected Vector3d[] dataDirs;


  /**
   * Sampling directions as unity vectors.
   */
  protected Vector3d[] unitDirs;


  public SamplingSphere(IVolume vol, double stepLength) {
    this(vol, stepLength, 2);
  }

  public SamplingSphere(IVolume vol, double stepLength, int precission) {
    try {
      
      // Step lengths are in voxels per axis: stepLength 1 mm with x spacing 0.5 mm gives 2, so
      // each data vector spans stepLength millimetres physically.
      double stepX = stepLength / vol.getXSpacing();
      double stepY = stepLength / vol.getYSpacing();
      double stepZ = stepLength / vol.getZSpacing();
      
      heal = new HealpixIndex(precission);
      dataDirs = new Vector3d[(int)heal.getNpix()];
      unitDirs = new Vector3d[(int)heal.getNpix()];
      
      for (int i = 0; i < heal.getNpix(); i++) {
        Vec3 dir = heal.pix2vec(i);
        unitDirs[i] = new Vector3d(dir.x, dir.y, dir.z);
        dataDirs[i] = new Vector3d(stepX * dir.x, stepY * dir.y, stepZ * dir.z);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  public long getCount() {
    return heal.getNpix();
  }

  /**
   * Get Angle for index i in radian
   */
  public double[] getAngle(long i, double[] angles) throws Exception {

    Pointing pt = heal.pix2ang(i);

    // A passed array is reused and must hold at least two slots; phi goes first, theta second.
    if (angles == null)
      angles = new double[2];

    angles[0] = pt.phi;
    angles[1] = pt.theta;
    return angles;
  }


  public double getPhi(long i) throws Exception {
    Pointing pt = heal.pix2ang(i);
    return pt.phi;
  }


  public double getTheta(long i) throws Exception {
    Pointing pt = heal.pix2ang(i);
    return pt.theta;
  }

  public Vector3d getDirectionData(int i) {
    return dataDirs[i];
  }

  public Vector3d getDirectionsUnit(int i) {
    return unitDirs[i];
  }

}
