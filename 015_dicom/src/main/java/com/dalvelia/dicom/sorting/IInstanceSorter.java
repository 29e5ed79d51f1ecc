/*
 * Extension contract for sorters picked by sort-by category: sort reorders a list, and buckets
 * groups it for further sorting.
 */
package com.dalvelia.dicom.sorting;

import com.dalvelia.dicom.IInstance;

import java.util.List;

import org.dcm4che2.data.DicomObject;

public interface IInstanceSorter {

  public static final String ExtPt = "com.dalvelia.dicom.InstanceSorter";

  public List<IInstance> sort(DicomObject ds, List<IInstance> toSort);

  public List<List<IInstance>> buckets(DicomObject ds, List<IInstance> toSort);
}
