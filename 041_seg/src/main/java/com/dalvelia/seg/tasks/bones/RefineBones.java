package com.dalvelia.seg.tasks.bones;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.tasks.morpho.Dilation;
import com.dalvelia.seg.tasks.subtract.Subtract;
import com.dalvelia.seg.tasks.vessels.VesselTreeParams;

/**
 * Removes the slightly dilated bones from vHull. Returns the dilated bone mask.
 */
public class RefineBones
{
  protected IVolume vol;
  /**
   * Stored but not used by perform.
   */
  protected int     threshDat;

  public RefineBones(IVolume vol, int threshHU)
  {
    this.vol = vol;
    threshDat = (int)vol.getValueTrafo().lo2da(threshHU);
  }

  public IBitMask perform
  (
    IBitMask vHull,   // current vessel hull mask
    IBitMask bones,   // raw bones (high intensity region)
    VesselTreeParams params // parameters
  )
  {
    // The dilated result is named "[:bones:]"; vHull loses every voxel within the dilated bone.
    bones = new Dilation(2, 2, 1).perform(bones, "[:bones:]");
    new Subtract().perform(vHull, bones);

    return bones;
  }
}
