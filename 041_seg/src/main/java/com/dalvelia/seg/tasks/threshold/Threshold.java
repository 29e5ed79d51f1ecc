/*
 * Builds a mask of voxels whose unsigned stored value is strictly above, or strictly below, a
 * fixed threshold, brick by brick. The per-brick minimum and maximum from the volume's brick
 * iterator decide each case. A brick wholly on the wanted side becomes a full brick with no voxel
 * scan. A straddling brick gets a new regular brick, filled voxel by voxel. A brick wholly on the
 * other side keeps whatever the mask already held. Where padding values are known, padded voxels
 * are left out above and counted in below.
 */
package com.dalvelia.seg.tasks.threshold;

import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.dicom.util.PixelPadding;
import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMask;

/**
 * Threshold task. Mark all voxels below or above a threshold.
 */
public class Threshold {

  /** Above threshold (else below). */
  protected boolean above;  

  /** The threshold value in DA. */
  protected int threshold;
  
  /**
   * Constructor. 
   */
  public Threshold(int threshold, boolean above) {
    this.threshold = threshold;
    this.above = above;
  }

  
  public IBitMask perform(IVolume vol, IBitMask bitMask) {
    IBrickIterator iV = vol.getBrickIterator();
    IBitMaskBrickIterator iM = bitMask.getBrickIterator();
    
    PixelPadding padding = 
      DcmValue.getPixelPaddingValues(vol.getDicomObject(),
                                     vol.getValueTrafo().getSafeValueRange());

    // The same index i serves both the volume and mask iterators, so voxel d of volume brick i
    // maps to bit d of mask brick i.
    int size = iV.getXBricks() * iV.getYBricks() * iV.getZBricks();
    for (int i = 0; i < size; i++) {
      
      if (above) {
        if (iV.getMinVal(i) > threshold) {
          // Brick completely valid
          IBitMaskBrick brick = BitMask.createFullBrick();
          iM.setBrick(i, brick);
        } else if (iV.getMaxVal(i) > threshold) {
          // Partially valid brick
          short[] data = iV.getBrick(i);
          IBitMaskBrick brick = BitMask.createRegularBrick();
          iM.setBrick(i, brick);
          
          for (int d = 0; d < data.length; d++) {
            // Masking reads the short as unsigned, so a stored -1 compares as 65535.
            int val = data[d] & 0xFFFF;
            if (val > threshold) {
              if ((padding == null) || (padding.isPadded(val) == false)) {
                brick.set(d);
              }
            }
          }
        }
      } else {
        if (iV.getMaxVal(i) < threshold) {
          // Brick completely valid
          IBitMaskBrick brick = BitMask.createFullBrick();
          iM.setBrick(i, brick);
        } else if (iV.getMinVal(i) < threshold) {
          // Partially valid brick
          short[] data = iV.getBrick(i);
          IBitMaskBrick brick = BitMask.createRegularBrick();
          iM.setBrick(i, brick);
          
          for (int d = 0; d < data.length; d++) {
            int val = data[d] & 0xFFFF;
            // Padded voxels count as below the threshold
            if ((val < threshold) || ((padding != null) && padding.isPadded(val))) {
              brick.set(d);
            }
          }
        }
      }
    }

    return bitMask;
  }

}
