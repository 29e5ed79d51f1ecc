/*
 * Label criterion that, as a side effect of checking, merges into the bones mask each object that
 * touches bOverlap and does not touch vOverlap.
 */
package com.dalvelia.seg.tasks.bones;

import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.tasks.checks.Intersects;
import com.dalvelia.seg.tasks.merge.Merge;
import com.dalvelia.seg.tasks.objects.ILabelCriteria;
import com.dalvelia.seg.tasks.objects.SegObj;

public class RefineCriteria implements ILabelCriteria
{
  protected IBitMask vOverlap;
  protected IBitMask bOverlap;
  protected IBitMask bones;
  
  public RefineCriteria(IBitMask vOverlap, IBitMask bOverlap, IBitMask bones)
  {
    this.vOverlap = vOverlap;
    this.bOverlap = bOverlap;
    this.bones = bones;
  }
  
  @Override
  public boolean doCheck(){ return true; }

  @Override
  public boolean quickCheck(SegObj obj){ return true; }

  /**
   * Returns true in every case, so the outcome shows only in the merge into bones; objects failing
   * either intersection test leave bones unchanged.
   */
  @Override
  public boolean finalCheck(SegObj obj)
  {
    final IBitMask oM = obj.getBitMask();

    // criteria to be fulfilled before merging into the bones:
    if (!new Intersects().perform(bOverlap, oM)) return true; // must intersect the bone overlap
    if (new Intersects().perform(vOverlap, oM)) return true; // must not intersect the vessel overlap
    
    new Merge().perform(bones, oM);
      
    return true;
  }
  
  @Override
  public boolean performCheck(SegObj obj){ return finalCheck(obj); }

  /**
   * Every pair compares equal and compareValue is always 0, so no ordering is imposed on the
   * objects.
   */
  @Override
  public int compare(SegObj o1, SegObj o2){ return 0; }

  @Override
  public long compareValue(SegObj obj){ return 0; }
}
