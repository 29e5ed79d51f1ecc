package com.dalvelia.seg.bitmask;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IMaskSectionIterator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Resampler for bit masks. The masks are resampled using a random access iterator.
 */

public class BitMaskResampler {
   /**
    * Recallable section iterator list, in order to limit
    * the total number of iterations maintained.
    */
   protected Map<IBitMask, IMaskSectionIterator> secItrs = new HashMap<>();
   /**
    * Volume in for which the mask is created, needed to retrieve all available masks.
    */
   protected IVolume vol;

   /**
    * Creates the resampler for the given volume.
    *
    * @param vol volume in
    */
   public BitMaskResampler(IVolume vol) {
      this.vol = vol;
   }

   /**
    * Resamples the bit mask.
    *
    * @param dst       destination image
    * @param dOff      offset in image
    * @param dWidth    width image
    * @param dHeight   height image
    * @param sWidth    width section (unscaled)
    * @param sHeight   height section (unscaled)
    * @param ori       origin of section (unscaled)
    * @param col       orientation of x axis in image (unscaled)
    * @param row       orientation of y axis in image (unscaled)
    * @param available ids of available masks, the ids can be retrieved from the masks with the method getId().
    */
   public void resample(int[] dst, int dOff, int dWidth, int dHeight, int sWidth, int sHeight, Point3d ori, Vector3d col, Vector3d row, Set<String> available) {
      if (available == null) {
         return;
      }
      // Masks are found through the volume's "bitmasks" add-on. Without it, nothing is drawn.
      List<IBitMask> masks = (List<IBitMask>) vol.getAddOn("bitmasks");
      if (masks == null) {
         return;
      }
      // Only the iterators used in this call are kept. Masks that are no longer drawn drop their
      // iterator when secItrs is replaced below.
      Map<IBitMask, IMaskSectionIterator> newItrs = new HashMap<>();
      for (int i = 0; i < masks.size(); i++) {
         IBitMask mask = masks.get(i);
         // A mask is drawn only if it is listed, enabled, has nonnegative red and has alpha that
         // is not below zero.
         if (available.contains(mask.getId()) && mask.getProperties().isEnabled() &&
                 mask.getProperties().getRed() >= 0 && !(mask.getProperties().getAlpha() < 0.0f)) {
            IMaskSectionIterator secItr = secItrs.get(mask);
            if (secItr == null) {
               // Iterators are reused across calls so they keep state such as line buffers.
               secItr = mask.getSectionIterator();
            }
            newItrs.put(mask, secItr);
            // Properties are pushed before each section because color or style may have changed
            // since the last call.
            secItr.updateVisualProperties(mask.getProperties());
            secItr.section(dst, dOff, dWidth, dHeight, ori, col, row);
         }
      }
      secItrs = newItrs;
   }

   /**
    * Clean up resources
    */
   public void shrink() {
      // Drops all cached iterators. The next resample creates them anew.
      secItrs = new HashMap<>();
   }
}
