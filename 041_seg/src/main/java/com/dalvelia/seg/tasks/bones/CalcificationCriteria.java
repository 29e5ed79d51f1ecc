/*
 * Judges bone label objects as calcifications by the share of their voxels that lie inside a
 * dilated vessel region. finalCheck caches each object's mask size, and compare and compareValue
 * then use that size to order objects largest first.
 */
package com.dalvelia.seg.tasks.bones;

import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.tasks.mask.CloneBitMask;
import com.dalvelia.seg.tasks.merge.MergeAnd;
import com.dalvelia.seg.tasks.objects.ILabelCriteria;
import com.dalvelia.seg.tasks.objects.SegObj;

import java.util.HashMap;
import java.util.Map;

/**
 * Criterion to detect calcifications overlapping vessels
 */
public class CalcificationCriteria implements ILabelCriteria
{
  protected IBitMask vOverlap;
  protected int maxBoneSize;
  protected int minOverlapSize;
  
  protected Map<SegObj,Long> cache = new HashMap<SegObj,Long>();

  public CalcificationCriteria(IBitMask vOverlap, int maxBoneSize, int minOverlapSize)
  {
    this.vOverlap = vOverlap;
    this.maxBoneSize = maxBoneSize;
    this.minOverlapSize = minOverlapSize;
  }
  
  @Override
  public boolean doCheck(){ return true; }

  @Override
  public boolean quickCheck(SegObj obj)
  {
    return true;
  }

  @Override
  public boolean finalCheck(SegObj obj)
  {
    final IBitMask oM = obj.getBitMask();
    final long bSize = oM.size();
    
    // compare and compareValue unbox this cached size, so finalCheck must have run for every
    // object they are given.
    cache.put(obj, bSize); // cache the object size
    
    // Objects above maxBoneSize return true before the overlap is computed.
    if (bSize>maxBoneSize){ System.out.println("too large: "+bSize); return true; } // object too large
    
    // size of the overlap of the testing mask and the label mask
    final IBitMask bm = new CloneBitMask().perform(oM, "tmp");
    new MergeAnd().perform(bm, vOverlap);
    final long oSize = bm.size();
    
    if (obj.size()>20)
    {
      System.out.println("b="+obj.size()+" o="+oSize+"("+(oSize<minOverlapSize)+") "+(oSize/(double)obj.size()));
    }
    // Ratio of overlap to object size: 80 of 400 voxels gives 0.2 and returns true, while 100 of
    // 400 gives 0.25 and returns false.
    if ((oSize/(double)obj.size())<0.25){ return true; } // too little overlap

    return false;
  }
  
  

  @Override
  public boolean performCheck(SegObj obj){ return finalCheck(obj); }

  @Override
  public int compare(SegObj o1, SegObj o2)
  {
    Long l1 = cache.get(o1);
    Long l2 = cache.get(o2);

    // Orders by cached size, largest first, with ties broken by descending id.
    final int diff = (int)(l2-l1);
    if (diff==0) return o2.getId()-o1.getId();
    return diff;
  }
  
  @Override
  public long compareValue(SegObj obj){ return cache.get(obj); }

}
