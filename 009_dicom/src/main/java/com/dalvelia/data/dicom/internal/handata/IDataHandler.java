package com.dalvelia.data.dicom.internal.handata;

import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;

import java.io.IOException;
import java.io.InputStream;

import org.dcm4che2.data.DicomObject;

/**
 * Receives the datasets that arrive for a move request.
 */
public interface IDataHandler
{
  /**
   * Gives the data handler the RequestedAppEntity to which the received data belongs.
   * @param requestedAppEnt the RequestedAppEntity to which this data will belong
   */
  public void setRequestedAppEntity(RequestedAppEntity requestedAppEnt);
  
  /** callback to handle incoming DICOM objects.
   *
   * @param dataStream stream to read DICOM dataset from
   * @param tsuid UID of transfer syntax used to write the dataset
   * @throws IOException
   */
  public void onDcmReceive(DicomObject rq, InputStream dataStream, String tsuid) throws IOException;
  
  /** Indicates for how many items data has to be loaded. This can be useful to provide the user
   *  some useful feedback while the data is being received.
   *
   * @return the number of items for which data has to be loaded or 0 if unknown
   */
  public int getNumberOfInstancesToLoad();
  
  /** Indicates how many items have been loaded yet.
   *
   * @return the number of items whose data has been loaded yet or 0 if unknown
   */
  public int getNumberOfInstancesLoaded();
  
  /** Tells if the handler wishes to consume data form an instance.
   * @param precise <code>true</code> if <code>insUid</code> is precise,
   *                <code>false</code> if the request aims a whole series
   */
  public boolean willConsumeRequest(String styUid, String serUid, String insUid, boolean precise);
}
