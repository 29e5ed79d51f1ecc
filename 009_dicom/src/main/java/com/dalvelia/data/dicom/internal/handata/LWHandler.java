/*
 * Files each received dataset by its SeriesInstanceUID into the caller's map and reports progress
 * against the expected count given at construction. Unlike FullHandler, it reads the dataset
 * without a separate pixel-data step, takes no lock and has no updater path. It ignores the app
 * entity and claims no request.
 */
package com.dalvelia.data.dicom.internal.handata;

import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.data.util.ProgressUtils;
import com.dalvelia.event.EventManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;

public class LWHandler implements IDataHandler
{
  protected int instancesToLoad;
  protected int instancesLoaded = 0;
  /**
   * Map owned by the caller and filled in place, keyed by series instance UID.
   */
  protected Map<String, List<DicomObject>> series;
  protected EventManager man;

  public LWHandler(Map<String, List<DicomObject>> series, int instancesToLoad) {
    this.series = series;
    this.instancesToLoad = instancesToLoad;
    this.man = EventManager.getInstance();
  }

  @Override
  public void setRequestedAppEntity(RequestedAppEntity requestedAppEnt) {}

  @Override
  public void onDcmReceive(DicomObject rq, InputStream dataStream, String tsuid) throws IOException
  {
    DicomInputStream di = new DicomInputStream(new BufferedInputStream(dataStream), tsuid);
    DicomObject dcm = di.readDicomObject();
    
    String serInstUid = dcm.getString(Tag.SeriesInstanceUID);
    List<DicomObject> serie = series.get(serInstUid);
    // The first instance of a series creates that series' list, and later ones append to it.
    if (serie == null) {
      series.put(serInstUid, serie = new ArrayList<DicomObject>());
    }

    serie.add(dcm);
    // Counts objects received, including any duplicates.
    instancesLoaded++;

    // Example: with 10 expected, the third receive reports 3 of 10.
    ProgressUtils.progressLW(man, instancesLoaded, instancesToLoad);
  }

  @Override
  public int getNumberOfInstancesToLoad() {
    return instancesToLoad;
  }

  @Override
  public int getNumberOfInstancesLoaded() {
    return instancesLoaded;
  }

  @Override
  public boolean willConsumeRequest(String styUid, String serUid, String insUid, boolean precise) {
    return false;
  }
}
