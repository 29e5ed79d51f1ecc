/*
 * Judges labeled segmentation objects as bone candidates by their size and by the brightest volume
 * sample they cover. finalCheck first tests the voxel count. It then walks the object's visible
 * mask bricks together with the volume brick of the same index, and computeH adds each brick's
 * maximum, sum, count and squared deviation into one Histo. The average is derived only once all
 * bricks are summed. The comparator orders objects by voxel count.
 */
package com.dalvelia.seg.tasks.bones;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.IMaskBrick;
import com.dalvelia.seg.tasks.objects.ILabelCriteria;
import com.dalvelia.seg.tasks.objects.SegObj;

import java.util.HashMap;
import java.util.Map;

public class BoneCriteria implements ILabelCriteria
{
  /**
   * Running statistics over masked voxels: sum, cnt and dev are accumulated brick by brick, avg is
   * set only after summing ends, and max starts at 0.
   */
  public static class Histo
  {
    public long sum;
    public int  max;
    public int  cnt;
    public double dev;
    public double avg;
    
    /**
     * Standard deviation from the summed squared deviations with a cnt-1 divisor, so it needs cnt
     * of at least 2 for a finite result.
     */
    public double getSignum(){ return Math.sqrt(dev/(cnt-1)); }
    
    @Override
    public String toString(){ return "avg= "+avg+" max="+max+" cnt="+cnt+" sig="+getSignum(); }
  }

  protected Map<SegObj,Long> cache = new HashMap<SegObj,Long>();

  protected IVolume vol;
  
  protected int     minVoxels; // minimum size in voxels
  protected int     minMaximum; // minimum maximum value (data units)
  
  public BoneCriteria(IVolume vol, int minVoxels, int minMaxVal)
  {
    this.vol = vol;
    this.minVoxels = minVoxels;
    // The minimum maximum is converted through the volume's value transform so it can be compared
    // directly with raw brick samples.
    this.minMaximum = (int)vol.getValueTrafo().lo2da(minMaxVal);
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
    // Objects below minVoxels return true at once without reading volume data; only objects that
    // are large enough and whose brightest covered sample reaches minMaximum return false.
    if (obj.size()<minVoxels) return true;
    

    final IBitMask oM = obj.getBitMask();

    IBitMaskBrickIterator itrM = oM.getBrickIterator();
    IBrickIterator        itrV = vol.getBrickIterator();

    Histo histo = new Histo();
    computeHisto(itrV, itrM, histo);

    if (histo.max<minMaximum) return true;

    return false;
  }
  
  

  @Override
  public boolean performCheck(SegObj obj){ return finalCheck(obj); }
  
  @Override
  public long compareValue(SegObj obj){ return obj.size(); }

  @Override
  public int compare(SegObj o1, SegObj o2)
  {
    // Larger objects sort first: sizes 300 for o1 and 500 for o2 give 200, placing o1 after o2;
    // equal sizes fall back to descending id.
    final int diff = (int)(o2.size()-o1.size());
    if (diff==0) return o2.getId()-o1.getId();
    return diff;
  }
  
  /**
   * compute statistics of the volume data covered by the visible mask bricks
   * @param itrV volume brick iterator
   * @param itrM mask brick iterator
   * @param histo statistical data
   */
  private void computeHisto(IBrickIterator itrV, IBitMaskBrickIterator itrM, Histo histo)
  {
    while (itrM.hasNextVisibleBrick())
    {
      final int idx = itrM.nextVisibleBrickIdx();
      final IBitMaskBrick mask = itrM.getBrick(idx);
      // Mask bricks and volume bricks share one index space, so the index from the mask iterator
      // selects the matching volume samples.
      final short[] data = itrV.getBrick(idx);
      computeHisto(mask, data, histo);
    }
    if (histo.cnt>0)
    {
      /* finished summing up, compute average now */
      histo.avg = histo.sum / (double)histo.cnt;
    }
  }
  
  public static void computeHisto(IBitMaskBrick mask, short[] data, Histo histo)
  {
    computeH(mask, data, histo);
    
    if (histo.cnt>0)
    {
      /* finished summing up, compute average now */
      histo.avg = histo.sum / (double)histo.cnt;
    }
  }
  
  private static void computeH(IBitMaskBrick mask, short[] data, Histo histo)
  {
    int cnt = 0; 
    int sum = 0;
    long ssq = 0;
    final int[] m = mask.getMask();

    for (int z=0; z<IMaskBrick.BrickSize; z++)
    for (int y=0; y<IMaskBrick.BrickSize; y++)
    {
      // The mask keeps one int per (y,z) row; a zero row word means no set voxel in that row, so
      // the whole x loop is skipped.
      final int off = y+z*IMaskBrick.BrickSize;
      if (m[off]==0) continue;
      final int offIdx = off*IMaskBrick.BrickSize;

      for (int x=0; x<IMaskBrick.BrickSize; x++)
      {
        // Voxel index is x + (y + z*BrickSize)*BrickSize, the same layout for mask bits and
        // samples.
        final int idx = x+offIdx;
        if (!mask.get(idx)) continue;

        final int v = data[idx];
        
        if (v>histo.max) histo.max = v;
        
        /* accumulate sum and sum of squares */
        ssq += (v*v);
        sum += v;
        cnt += 1;
      }
    }
    
    if (cnt>0)
    {
      // Squared deviation around this brick's own mean, ssq - sum*sum/cnt: samples 2, 4 and 6 give
      // 56 - 144/3 = 8.
      final double dev = (ssq - ((long)sum*sum) / (double) cnt);
      
      /* no need to compute average and deviation right now, just sum up */
      histo.sum += sum;
      histo.dev += dev;
      histo.cnt += cnt;
    }
  }
}
