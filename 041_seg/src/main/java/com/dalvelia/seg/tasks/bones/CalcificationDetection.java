/*
 * Grows the vessel hull by one voxel and labels the bone mask with CalcificationCriteria against
 * that region. Each returned object is then subtracted from bones and merged into vHull. 60000 is
 * the largest object size the criterion accepts, 10 is its minimum overlap argument, and 100 goes
 * to LabelObjects.
 */
package com.dalvelia.seg.tasks.bones;

import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.tasks.debug.MaskInfo;
import com.dalvelia.seg.tasks.debug.NoAddon;
import com.dalvelia.seg.tasks.merge.Merge;
import com.dalvelia.seg.tasks.morpho.Dilation;
import com.dalvelia.seg.tasks.objects.LabelObjects;
import com.dalvelia.seg.tasks.subtract.Subtract;

import java.util.List;

/**
 * Moves bone objects that mostly overlap the vessel hull (calcifications)
 * from the bone mask into vHull.
 */
public class CalcificationDetection
{
  public void perform(IBitMask vHull, IBitMask bones)
  {
    IBitMask vOverlap = new Dilation(1,1,1).perform(vHull);
    List<IBitMask> calcis = new LabelObjects(100, new CalcificationCriteria(vOverlap, 60000, 10)).perform(bones);
    
    for (int i=0; i<calcis.size(); i++)
    {
      IBitMask calci = calcis.get(i);
      
      // debug output
      new MaskInfo().perform(null, calci, new NoAddon());
      
      new Subtract().perform(bones, calci);
      new Merge().perform(vHull, calci);
    }
  }
}
