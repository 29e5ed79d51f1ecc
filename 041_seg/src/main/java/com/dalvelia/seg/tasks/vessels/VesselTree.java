/*
 * Builds two bit masks for the given volume once, at construction, one under the name "[:v-hull:]"
 * and one under "[:v-center:]", and returns them through two getters.
 */
package com.dalvelia.seg.tasks.vessels;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.tasks.mask.CreateBitMask;

public class VesselTree
{
   protected IBitMask hull;
   protected IBitMask center;
   
   public VesselTree(IVolume vol)
   {
      hull = new CreateBitMask().perform(vol, "[:v-hull:]");
      center = new CreateBitMask().perform(vol, "[:v-center:]");
   }
   
   public IBitMask getVesselHull()
   {
      return hull;
   }
   
   public IBitMask getVesselCenter()
   {
      return center;
   }
}
