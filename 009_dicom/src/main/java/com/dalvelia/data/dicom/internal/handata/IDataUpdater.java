package com.dalvelia.data.dicom.internal.handata;

import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;

import java.util.List;

import org.dcm4che2.data.DicomObject;

/**
 * Receives instances as they arrive instead of having them collected into a series map.
 */
public interface IDataUpdater
{
  /**
   * Called when it has been established how many instances would be loaded
   */
  public void setInstancesToLoad(int instancesToLoad);
  
  /**
   * Called when data has been loaded.
   *
   * @param instances the instances that were just loaded
   */
  public void instancesLoaded(List<DicomObject> instances, RequestedAppEntity requestedAppEnt);

  /**
   * Called when all responses have been received
   */
  public void done();
}
