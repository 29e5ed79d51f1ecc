/*
 * Instance comparator that also tests coplanarity, and whether a pair's step matches the direction
 * set by initRegular.
 */
package com.dalvelia.dicom.sorter;

import com.dalvelia.dicom.IInstance;

import java.util.Comparator;

public interface PlaneSorter extends Comparator<IInstance> {

  public boolean isCoplanar(IInstance o1, IInstance o2);

  public void initRegular(IInstance o1, IInstance o2);

  public boolean isRegular(IInstance o1, IInstance o2);
}
