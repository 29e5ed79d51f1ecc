package com.dalvelia.seg.tasks.bones.inside;

import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.tasks.mask.CloneBitMask;
import com.dalvelia.seg.tasks.merge.MergeAnd;
import com.dalvelia.seg.tasks.objects.ILabelCriteria;
import com.dalvelia.seg.tasks.objects.SegObj;

import java.util.HashMap;
import java.util.Map;

/**
 * Labels an object by how much of its mask overlaps the bones; objects that overlap by fewer than
 * 4 voxels or a fraction under 1e-5 pass.
 */
public class InsideBoneLabel implements ILabelCriteria {

  private int minVoxels;
  private IBitMask bonesInside;

  /**
   * Number of voxels of each object that lie inside the bones, as computed by
   * <code>finalCheck</code>.
   */
  protected Map<SegObj, Long> cache = new HashMap<SegObj, Long>();

  public InsideBoneLabel(int minVoxels, IBitMask bonesInside) {
    this.minVoxels = minVoxels;
    this.bonesInside = bonesInside;
  }

  @Override
  public boolean doCheck() {
    return true;
  }

  @Override
  public boolean quickCheck(SegObj obj) {
    // no quick check
    return true;
  }

  @Override
  public boolean finalCheck(SegObj obj) {
    // Objects below minVoxels pass unchecked, but still get a cache entry of 0 so compare and
    // compareValue find a value.
    if (obj.size() < minVoxels) {
      // too small to be checked
      cache.put(obj, 0l);
      return true;
    } else {
      IBitMask oM = obj.getBitMask();
      // check how many are the surface points that are inside the bones
      IBitMask bm = new CloneBitMask().perform(oM, "tmp");
      new MergeAnd().perform(bm, bonesInside);

      long size = bm.size();
      // keep result in the cache
      cache.put(obj, size);

      // Fewer than 4 overlapping voxels always passes, whatever the fraction.
      if (size < 4) {
        System.out.println("frac exit: " + size + " " + oM.size());
        return true;
      }

      // Example: 3 of 500000 voxels gives 6e-6, below 1e-5, so the object passes.
      double frac = size / (double) oM.size();
      System.out.println("frac check: " + size + " " + oM.size()
          + " -> " + (frac) + " " + ((frac) < 1e-5));
      if (frac < 1e-5) {
        return true;
      } else {
        return false;
      }
    }
  }

  @Override
  public boolean performCheck(SegObj obj) {
    // the check is done through "finalCheck"
    return finalCheck(obj);
  }

  @Override
  public long compareValue(SegObj obj) {
    // Throws NullPointerException if finalCheck has not run for obj yet.
    return cache.get(obj).longValue();
  }

  @Override
  public int compare(SegObj o1, SegObj o2) {
    Long v1 = cache.get(o1);
    Long v2 = cache.get(o2);
    // Larger overlap sorts first; the long difference is cut to int, so very large gaps can flip
    // sign.
    int diff = (int) (v2 - v1);
    if (diff == 0) {
      // Ties fall back to descending id so distinct objects never compare equal.
      diff = o2.getId() - o1.getId();
    }
    return diff;
  }

}
