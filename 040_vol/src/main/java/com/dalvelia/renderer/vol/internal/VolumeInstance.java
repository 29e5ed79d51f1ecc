/*
 * Abstract base that presents a list of instances as a single instance-like volume. The series
 * comes from the first instance and the frame number is always 0. The pixel container is a
 * VolumePixelContainer, created lazily on first request and kept afterwards.
 */
package com.dalvelia.renderer.vol.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.IReferenceCheck;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.renderer.vol.IVolume;

import java.util.List;
import java.util.Map;

public abstract class VolumeInstance implements IVolume {

  protected IPixelContainer pixCont;
  protected List<IInstance> instances;

  public VolumeInstance(List<IInstance> instances){
    this.instances = instances;
  }
  
  @Override
  public ISeries getSeries() {
    // Needs a non-empty list; an empty one throws IndexOutOfBoundsException.
    return instances.get(0).getSeries();
  }

  public boolean hasPixels() {
    return true;
  }

  public boolean isMeta(Map<String, List<IInstance>> instances) {
    // The map argument is not read; the result is false unless a subclass overrides hasPixels.
    return !hasPixels();
  }

  @Override
  public boolean needsPixelConversion() {
    return false;
  }  
  
  @Override
  public IPixelContainer getPixelContainer() {
    if(pixCont != null) { return pixCont; }
    // The outer check skips locking once the container exists. The inner one stops two threads
    // that both saw null from building two containers.
    synchronized (this) {
      if(pixCont != null) { return pixCont;} 
      pixCont = new VolumePixelContainer(this);
    }
    return pixCont;
  }

  public void setPixelContainer(IPixelContainer cont) {
  }

  public IReferenceCheck getReferenceCheck() {
    return null;
  }

  @Override
  public int getFrameNr() {
    return 0;
  }
  
}
