/*
 * Appends each received dataset, parsed with a plain DicomInputStream, to the list supplied by the
 * caller. It ignores the app entity, reports no progress and claims no request.
 */
package com.dalvelia.data.dicom.internal.handata;

import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomInputStream;

public class InstHandler implements IDataHandler
{
  /**
   * Supplied and read by the caller, and filled in order of arrival.
   */
  protected List<DicomObject> insts;

  public InstHandler(List<DicomObject> insts) {
    this.insts = insts;
  }

  @Override
  public void setRequestedAppEntity(RequestedAppEntity requestedAppEnt) {}

  @Override
  public void onDcmReceive(DicomObject rq, InputStream dataStream, String tsuid) throws IOException
  {
    DicomInputStream di = new DicomInputStream(new BufferedInputStream(dataStream), tsuid);
    DicomObject dcm = di.readDicomObject();

    // The handler only appends to the list and never removes from it.
    insts.add(dcm);
  }

  @Override
  public int getNumberOfInstancesToLoad() {
    return 0;
  }

  @Override
  public int getNumberOfInstancesLoaded() {
    return 0;
  }

  @Override
  public boolean willConsumeRequest(String styUid, String serUid, String insUid, boolean precise) {
    return false;
  }
}
