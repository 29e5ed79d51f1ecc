/*
 * Orders frames by ContentDate, then ContentTime, then frame number; all geometric checks pass
 * unconditionally.
 */
package com.dalvelia.dicom.sorter;

import com.dalvelia.dicom.IInstance;

import java.util.Date;

import org.dcm4che2.data.Tag;

public class MultiFrameSorter implements PlaneSorter {

  @Override
  public int compare(IInstance o1, IInstance o2) {
    Date d1 = o1.getDicomObject().getDate(Tag.ContentDate);
    Date d2 = o2.getDicomObject().getDate(Tag.ContentDate);
    // If either date is missing, dates and times are skipped and frame number alone decides.
    if (d1 != null && d2 != null) {
      if (d1.getTime() != d2.getTime()) {
        return Long.compare(d1.getTime(), d2.getTime());
      } else {
        Date t1 = o1.getDicomObject().getDate(Tag.ContentTime);
        Date t2 = o2.getDicomObject().getDate(Tag.ContentTime);
        // Once both dates are present and equal, ContentTime is compared only when both values
        // are present.
        if (t1 != null && t2 != null && t1.getTime() != t2.getTime()) {
          return Long.compare(t1.getTime(), t2.getTime());
        }
      }
    }
    // Also reached when the dates are equal and the times are missing or equal; frames 3 and 5
    // give -2, so the order is ascending.
    return o1.getFrameNr() - o2.getFrameNr();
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
