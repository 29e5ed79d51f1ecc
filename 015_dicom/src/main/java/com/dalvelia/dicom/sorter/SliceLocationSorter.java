/*
 * Orders instances by ascending SliceLocation; all plane and regularity checks pass.
 */
package com.dalvelia.dicom.sorter;

import com.dalvelia.dicom.IInstance;

import org.dcm4che2.data.Tag;

public class SliceLocationSorter implements PlaneSorter {

  @Override
  public int compare(IInstance o1, IInstance o2) {
    double diff = o1.getDicomObject().getDouble(Tag.SliceLocation)
        - o2.getDicomObject().getDouble(Tag.SliceLocation);
    // Scaled by 1000 and truncated: locations 4.25 and 4.0 give 250, while gaps under 0.001 count
    // as equal.
    return (int) (diff * 1000);
  }

  @Override
  public boolean isCoplanar(IInstance o1, IInstance o2) {
    return true;
  }

  @Override
  public void initRegular(IInstance o1, IInstance o2) {
  }

  @Override
  public boolean isRegular(IInstance o1, IInstance o2) {
    return true;
  }

}
