/*
 * Sorts instances by one ImagePositionPatient coordinate, on the axis where the two constructor
 * positions differ most, with optional reversal. The axis is fixed at construction, so compare
 * reads the same component for every pair. Coplanarity always passes; initRegular sets the step
 * direction that isRegular checks, so it must run first.
 */
package com.dalvelia.dicom.sorter;

import com.dalvelia.dicom.IInstance;

import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class ImagePositionPatientSorter implements PlaneSorter {

  protected int stackAxis;
  protected boolean swap;
  protected Vector3d slice;

  public ImagePositionPatientSorter(DicomObject firstDcm, DicomObject secondDcm) {
    this(firstDcm, secondDcm, false);
  }

  public ImagePositionPatientSorter(DicomObject firstDcm, DicomObject secondDcm, boolean swap) {
    double[] first = firstDcm.getDoubles(Tag.ImagePositionPatient);
    double[] second = secondDcm.getDoubles(Tag.ImagePositionPatient);
    stackAxis = computeStackAxis(firstDcm, first, second);
    this.swap = swap;
  }

  @Override
  public int compare(IInstance o1, IInstance o2) {
    double[] o1Pos = o1.getDicomObject().getDoubles(Tag.ImagePositionPatient);
    double[] o2Pos = o2.getDicomObject().getDoubles(Tag.ImagePositionPatient);
    // With stackAxis 2 and z values 10.5 and 12.0, diff is -1.5, which gives -1500 and puts o1
    // first; swap reverses this. Gaps under 0.001 truncate to 0.
    double diff = o1Pos[stackAxis] - o2Pos[stackAxis];
    if (swap)
      diff = -diff;
    return (int) (diff * 1000);
  }

  /**
   * dcm is not read; only the absolute per-axis differences decide, and on ties z is preferred
   * over y, and y over x.
   */
  public static int computeStackAxis(DicomObject dcm, double[] f, double[] s) {
    double diffX = s[0] - f[0];
    double diffY = s[1] - f[1];
    double diffZ = s[2] - f[2];
    diffX = Math.abs(diffX);
    diffY = Math.abs(diffY);
    diffZ = Math.abs(diffZ);

    int stackAxis = 0;
    // The axis with the largest difference is picked; x is the default, so the chosen
    // axis is the one along which the positions move the most.
    if (diffZ >= diffY && diffZ >= diffX) {
      stackAxis = 2;
    } else if (diffY >= diffX) {
      stackAxis = 1;
    }
    return stackAxis;
  }

  @Override
  public boolean isCoplanar(IInstance o1, IInstance o2) {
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
    // Squaring the cosine accepts steps in either direction along the slice.
    dot = dot * dot;
    if (dot > (1 - 0.0001)) {
      return true;
    }

    return false;
  }
}
