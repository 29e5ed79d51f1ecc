package com.dalvelia.seg.tasks.vessels;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.tasks.debug.MaskInfo;
import com.dalvelia.seg.tasks.fill.Clear;
import com.dalvelia.seg.tasks.merge.Merge;
import com.dalvelia.seg.tasks.merge.MergeAnd;
import com.dalvelia.seg.tasks.objects.LabelObjects;
import com.dalvelia.seg.tasks.objects.MinimumVoxels;
import com.dalvelia.seg.tasks.vessels.topdown.CenterPointInfo;

import java.util.List;

/**
 * Remove small vessel fragments.
 *
 * Breaks the hull mask into labelled objects, rebuilds the hull from them and
 * restricts the center mask to the new hull.
 */
public class RemoveVesselFragments {

  /** Volume. */
  protected IVolume vol;

  public RemoveVesselFragments(IVolume vol) {
    this.vol = vol;
    
  }
  
  public void perform(IBitMask vCenter, IBitMask vHull) {
    // Break vasculature in connected components
    List<IBitMask> vess =
      new LabelObjects(10, new MinimumVoxels(10000)).perform(vHull);
    // The hull is cleared and rebuilt only from the returned components, so fragments that are not
    // returned disappear.
    new Clear().perform(vHull);
    for (int i = 0; i < vess.size(); i++) {
      new MaskInfo().perform(vol, vess.get(i), new CenterPointInfo(vCenter));
      new Merge().perform(vHull, vess.get(i));
    }
    // Centers outside the rebuilt hull are removed.
    new MergeAnd().perform(vCenter, vHull);
    
  }

}
