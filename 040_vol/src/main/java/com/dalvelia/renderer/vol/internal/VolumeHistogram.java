/*
 * Combines the histograms of all of a volume's instances into one overall minimum and maximum,
 * computed once in the constructor. It throws if any instance returns no histogram.
 */
package com.dalvelia.renderer.vol.internal;

import com.dalvelia.dicom.IHistogram;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.renderer.vol.IVolume;

import java.util.List;

public class VolumeHistogram implements IHistogram {
  
  /**
   * Both start at opposite extremes so the first histogram sets them; ranges 0..100 and -50..80
   * give min -50 and max 100. With no instances they stay inverted.
   */
  protected int min = Integer.MAX_VALUE;
  protected int max = Integer.MIN_VALUE;
  
  public VolumeHistogram(IVolume vol) {
    List<IInstance> instances = vol.getInstances();
    for (int i=0; i<instances.size(); ++i) {
      IInstance instance = instances.get(i);
      IPixelContainer pixCont = instance.getPixelContainer();
      IHistogram histo = pixCont.getHistogram(instance);
      if(histo == null){
        throw new RuntimeException("VolumeHistogram failed: Instance not loaded yet.");
      }
      if(histo.getMaxValue() > max) {max = histo.getMaxValue();}
      if(histo.getMinValue() < min) {min = histo.getMinValue();}
    }
  }
  
  @Override
  public int getMinValue() {
    return min;
  }

  @Override
  public int getMaxValue() {
    return max;
  }

}
