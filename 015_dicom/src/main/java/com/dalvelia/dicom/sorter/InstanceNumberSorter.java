/*
 * Orders instances by InstanceNumber, ascending or descending as the constructor flag says; every
 * plane and regularity check passes.
 */
package com.dalvelia.dicom.sorter;

import com.dalvelia.dicom.IInstance;

import org.dcm4che2.data.Tag;

public class InstanceNumberSorter implements PlaneSorter {

  protected boolean ascdending;

  public InstanceNumberSorter(boolean ascdending) {
    this.ascdending = ascdending;
  }

  @Override
  public int compare(IInstance o1, IInstance o2) {
    // Plain subtraction: numbers 7 and 3 give 4, or -4 when ascdending is false.
    int diff = o1.getDicomObject().getInt(Tag.InstanceNumber)
        - o2.getDicomObject().getInt(Tag.InstanceNumber);
    if (!ascdending)
      diff = -diff;
    return diff;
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
