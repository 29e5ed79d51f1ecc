/*
 * Orders instances by acquisition time, reading AcquisitionTime and falling back to
 * AcquisitionDateTime separately for each instance.
 */
package com.dalvelia.dicom.sorter;

import com.dalvelia.dicom.IInstance;

import java.util.Comparator;
import java.util.Date;

import org.dcm4che2.data.Tag;

public class AquisitionTimeSorter implements Comparator<IInstance> {

  @Override
  public int compare(IInstance o1, IInstance o2) {
    Date d1 = o1.getDicomObject().getDate(Tag.AcquisitionTime);
    if( d1 == null ) d1 = o1.getDicomObject().getDate(Tag.AcquisitionDateTime);
    Date d2 = o2.getDicomObject().getDate(Tag.AcquisitionTime);
    if( d2 == null ) d2 = o2.getDicomObject().getDate(Tag.AcquisitionDateTime);
    // When either instance has neither value, the pair counts as equal and 0 is returned.
    if (d1 != null && d2 != null) {
      return Long.compare(d1.getTime(), d2.getTime());
    }
    return 0;
  }
}
