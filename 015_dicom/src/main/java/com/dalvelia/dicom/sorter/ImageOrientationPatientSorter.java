/*
 * Sorts instances by their signed distance from a reference plane along a fixed normal, and
 * supplies the geometry checks used while stacking. The constructor fixes the plane from the
 * reference ImagePositionPatient and a normalized slice vector. initRegular must run before
 * isRegular, because it sets the direction that isRegular tests. The static computeStackAxis
 * helpers derive the slice vector from the image orientation and choose the axis nearest the step
 * between two positions.
 */
package com.dalvelia.dicom.sorter;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.dicom.util.DcmWarning;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class ImageOrientationPatientSorter implements PlaneSorter {

  protected Vector3d normalVec;
  protected Point3d pointPlane;
  protected Vector3d slice;

  public ImageOrientationPatientSorter(DicomObject ref, Vector3d sliceVec) {
    // Copied before normalizing, so the caller's vector stays unchanged.
    normalVec = new Vector3d(sliceVec);
    normalVec.normalize();
    double[] imgPosPat = ref.getDoubles(Tag.ImagePositionPatient);
    pointPlane = new Point3d(imgPosPat[0], imgPosPat[1], imgPosPat[2]);
  }

  @Override
  public int compare(IInstance o1, IInstance o2) {
    double[] o1Pos = o1.getDicomObject().getDoubles(Tag.ImagePositionPatient);
    double[] o2Pos = o2.getDicomObject().getDoubles(Tag.ImagePositionPatient);

    // signed distances of both positions to the reference plane along its normal
    double o1Dist = (normalVec.x * (pointPlane.x - o1Pos[0]) + normalVec.y
        * (pointPlane.y - o1Pos[1]) + normalVec.z * (pointPlane.z - o1Pos[2]));
    double o2Dist = (normalVec.x * (pointPlane.x - o2Pos[0]) + normalVec.y
        * (pointPlane.y - o2Pos[1]) + normalVec.z * (pointPlane.z - o2Pos[2]));
    // Scaled by 1000 and truncated: projections of 2 and 5 along the normal give a diff of 3,
    // which becomes 3000 and places the instance at 5 after the one at 2. Gaps under 0.001 compare
    // equal.
    double diff = o2Dist - o1Dist;

    return (int) (diff * 1000);
  }

  public static int computeStackAxis(DicomObject dcm, DicomObject ref, Vector3d sliceVector,
      List<IInstance> instances, DcmWarning warn) {
    return computeStackAxis(dcm, dcm.getDoubles(Tag.ImagePositionPatient),
        ref.getDoubles(Tag.ImagePositionPatient), sliceVector, instances, warn);
  }

  /**
   * Writes the normalized slice direction into sliceVector and returns -1 when no orientation is
   * found. Otherwise it returns axis index 0, 1 or 2.
   */
  public static int computeStackAxis(DicomObject dcm, double[] f, double[] s, Vector3d sliceVector,
      List<IInstance> instances, DcmWarning warn) {
    double diffX = s[0] - f[0];
    double diffY = s[1] - f[1];
    double diffZ = s[2] - f[2];

    Vector3d dif = new Vector3d(diffX, diffY, diffZ);
    Vector3d row = new Vector3d();
    Vector3d col = new Vector3d();
    Vector3d sli = DcmValue.getImageOrientation(dcm, row, col, instances, warn);
    if (sli == null)
      return -1;

    dif.normalize();
    row.normalize();
    col.normalize();
    sli.normalize();
    sliceVector.x = sli.x;
    sliceVector.y = sli.y;
    sliceVector.z = sli.z;

    // Dotting with these unit axes just reads out the components of the normalized step dif.
    row = new Vector3d(1, 0, 0);
    col = new Vector3d(0, 1, 0);
    sli = new Vector3d(0, 0, 1);

    double len0 = dif.dot(row);
    double len1 = dif.dot(col);
    double len2 = dif.dot(sli);

    // An axis is chosen when the step's component along it is within 0.3 of ±1, checked in x, y, z
    // order. A step (0.1, 0, 2) normalizes to about (0.05, 0, 1.0) and gives 2; steps near no axis
    // also give 2.
    if (Math.abs(Math.abs(len0) - 1) < 0.3) {

      return 0;
    } else if (Math.abs(Math.abs(len1) - 1) < 0.3) {

      return 1;
    } else if (Math.abs(Math.abs(len2) - 1) < 0.3) {

      return 2;
    }

    return 2;
  }

  @Override
  public boolean isCoplanar(IInstance o1, IInstance o2) {
    // Every element must match exactly, with no tolerance; the loop runs over o1's length.
    double[] o1Pos = o1.getDicomObject().getDoubles(Tag.ImageOrientationPatient);
    double[] o2Pos = o2.getDicomObject().getDoubles(Tag.ImageOrientationPatient);

    for (int i = 0; i < o1Pos.length; i++) {
      if (o1Pos[i] != o2Pos[i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void initRegular(IInstance o1, IInstance o2) {
    double[] o1Pos = o1.getDicomObject().getDoubles(Tag.ImagePositionPatient);
    double[] o2Pos = o2.getDicomObject().getDoubles(Tag.ImagePositionPatient);

    slice = new Vector3d(o2Pos[0] - o1Pos[0], o2Pos[1] - o1Pos[1], o2Pos[2] - o1Pos[2]);
    slice.normalize();
  }

  @Override
  public boolean isRegular(IInstance o1, IInstance o2) {
    double[] o1Pos = o1.getDicomObject().getDoubles(Tag.ImagePositionPatient);
    double[] o2Pos = o2.getDicomObject().getDoubles(Tag.ImagePositionPatient);

    Vector3d vec = new Vector3d(o2Pos[0] - o1Pos[0], o2Pos[1] - o1Pos[1], o2Pos[2] - o1Pos[2]);
    vec.normalize();
    double dot = slice.dot(vec);
    // Squaring accepts steps in either direction; a threshold of 0.9999 allows about 0.57 degrees
    // between this step and the initial slice direction.
    dot = dot * dot;
    if (dot > (1 - 0.0001)) {
      return true;
    }

    return false;
  }

}
