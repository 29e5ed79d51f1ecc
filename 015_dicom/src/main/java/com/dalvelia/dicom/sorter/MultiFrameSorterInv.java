/*
 * Orders instances by descending frame number; every coplanarity and regularity check passes.
 */
package com.dalvelia.dicom.sorter;

import com.dalvelia.dicom.IInstance;

public class MultiFrameSorterInv implements PlaneSorter {

  @Override
  public int compare(IInstance o1, IInstance o2) {
    // Frames 2 and 6 give 4, so frame 6 comes first.
    return o2.getFrameNr() - o1.getFrameNr();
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
