package com.dalvelia.seg.tasks.bones.inside;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IMaskLineIterator;
import com.dalvelia.seg.tasks.vessels.SamplingSphere;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Measures how many sampling directions from a point leave the mask within maxLength voxels.
 */
public class InsideMaskCriteria {

  /**
   * Size depends on the input (the smallest spacing of the volume).
   */
  protected SamplingSphere ss;

  /**
   * This will be set every time <code>evaluate</code> is called
   */
  private double radiusUnit;

  /**
   * 0 - valid, 1 - not valid
   */
  protected int[] ptsType;

  /**
   * This is only filled if it is set.
   */
  protected Point3d[] ptsSamUnit;

  protected IMaskLineIterator lin;

  protected int maxLength;

  protected int maxError;

  public InsideMaskCriteria(IVolume vol, IBitMask mask,
      double errThresh) {
    double minSpacing = Math.min(vol.getXSpacing(),
        Math.min(vol.getYSpacing(), vol.getZSpacing()));
    ss = new SamplingSphere(vol, minSpacing);
    lin = mask.getLineIterator();
    maxLength = 25;
    // Number of invalid directions tolerated before giving up; e.g. errThresh 0.9 with 100
    // directions allows 10.
    maxError = (int) ((1 - errThresh) * ss.getCount());
  }

  private Point3d ori = new Point3d();

  /**
   * @param quickTest
   *          - 0 no, 1 +, 2 -
   * @return the fraction of sampling directions whose distance lies within
   *         the valid range, or 0 if too many directions were invalid
   */
  public double evaluate(int value, int xPos, int yPos, int zPos,
      int xDir, int yDir, int zDir, int quickTest) {
    ori.x = xPos;
    ori.y = yPos;
    ori.z = zPos;

    // Reset so lastRadiusUnit reports the shortest valid distance of this call only, or MAX_VALUE
    // if none was valid.
    radiusUnit = Double.MAX_VALUE;

    // need to find a direction that bails out within this length
    int stopped = 0;
    int err = 0;
    Vector3d col;
    Vector3d unit;
    for (int i = 0; i < ss.getCount(); i++) {
      col = ss.getDirectionData(i);
      // Modes 1 and 2 fold every direction into the lower or upper z half-space; a new vector is
      // made so the sphere's shared data stays unchanged.
      if (quickTest == 1) {
        if (col.z > 0) {
          col = new Vector3d(col.x, col.y, -col.z);
        }
      } else if (quickTest == 2) {
        if (col.z < 0) {
          col = new Vector3d(col.x, col.y, -col.z);
        }
      }
      // WATCH OUT, col is changed at this point

      int radiSam = lin.distance(ori, col, maxLength);
      // Distances of 0 or 1 and those reaching maxLength both count as invalid.
      boolean valid = radiSam < maxLength && radiSam > 1;
      if (valid) {
        stopped++;
        if (radiusUnit > radiSam) {
          radiusUnit = radiSam;
        }
      } else {
        err++;
      }

      // debug (if ptsSamUnit is set)
      if (ptsSamUnit != null) {
        if (valid) {
          ptsType[i] = 0;
        } else {
          ptsType[i] = 1;
        }
        unit = ss.getDirectionsUnit(i);
        Point3d pt = ptsSamUnit[i];
        // Debug points are relative to the origin, scaled by the measured distance.
        pt.x = unit.x * radiSam;
        pt.y = unit.y * radiSam;
        pt.z = unit.z * radiSam;
      } else if (err > maxError) {
        // finish it now
        return 0;
      }
    }
    return stopped / (double) (ss.getCount());
  }

  public double lastRadiusUnit() {
    return radiusUnit;
  }

}
