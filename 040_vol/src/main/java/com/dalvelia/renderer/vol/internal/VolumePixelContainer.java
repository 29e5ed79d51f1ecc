/*
 * Pixel container for a volume that holds no pixel data of its own: pixel, overlay and conversion
 * queries return null, and setters do nothing. Its one real service is the volume-wide histogram,
 * built lazily and shared by every caller.
 */
package com.dalvelia.renderer.vol.internal;

import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IHistogram;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.IPixelDataSource;
import com.dalvelia.dicom.PixelConversion;
import com.dalvelia.renderer.vol.IVolume;

/*
 * This is only a proxy for the actual work and the special volume cases
 */
public class VolumePixelContainer implements IPixelContainer {

  protected IVolume vol;
  protected VolumeHistogram histo;
  
  public VolumePixelContainer(IVolume vol){
    this.vol = vol;
  }
  
  @Override
  public Object getPixels() {
    return null;
  }

  public int[] getOvlPixels() {
    return null;
  }

  public void releasePixels() {
  }

  @Override
  public IHistogram getHistogram(IInstance instance) {
    // The instance argument is ignored; every caller gets the same histogram for the whole volume.
    if(histo != null) { return histo; }
    synchronized (this) {
      if(histo != null) { return histo; }
      // If the constructor throws because an instance has no histogram, histo stays null and a
      // later call tries again.
      histo = new VolumeHistogram(vol);
    }
    return histo;
  }

  @Override
  public PixelConversion getConversion() {
    return null;
  }

  @Override
  public void setDataContainer(IPixelDataSource pixelData) {
  }

  public void readPostPixelData(IInstance instance) {
  }

  public DicomStreamData getOriginal() {
    // Always throws; no original stream data exists for a volume.
    throw new RuntimeException("Not Implemented");
  }
  
  
}
