/*
 * Parses each received DICOM dataset together with its pixel data and registers that pixel data on
 * the requested app entity under the SOP instance UID. It then either passes the object to the
 * updater or, with no updater, files it by series UID in the shared map, and reports progress.
 * setRequestedAppEntity must be called before onDcmReceive or willConsumeRequest, since both
 * dereference the entity. willConsumeRequest claims each series/instance pair at most once.
 */
package com.dalvelia.data.dicom.internal.handata;

import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.data.util.ProgressUtils;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.util.DcmLoad;
import com.dalvelia.event.EventManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;

public class FullHandler implements IDataHandler
{
  protected int instancesToLoad;
  protected int instancesLoaded = 0;
  protected Map<String, List<DicomObject>> series;
  protected EventManager man;
  protected RequestedAppEntity requestedAppEnt;
  protected IDataUpdater upd;

  /**
   * Keys of series/instance pairs already claimed; created on the first willConsumeRequest call.
   */
  protected Set<String> alreadyProcessed;

  public FullHandler(Map<String, List<DicomObject>> series, int instancesToLoad, IDataUpdater upd) {
    this.series = series;
    this.instancesToLoad = instancesToLoad;
    this.man = EventManager.getInstance();
    this.upd = upd;
  }

  @Override
  public void setRequestedAppEntity(RequestedAppEntity requestedAppEnt) {
    this.requestedAppEnt = requestedAppEnt;
  }

  @Override
  public void onDcmReceive(DicomObject rq, InputStream dataStream, String tsuid) throws IOException
  {
    DicomInputStream di = DcmLoad.createInStream(new BufferedInputStream(dataStream), tsuid);
    DicomObject dcm = di.readDicomObject();

    DicomStreamData dsd = DcmLoad.createDicomStreamData(dcm, di);
    dsd.read(di);

    // The pixel data is registered before the lock is taken, so the entity holds it before the
    // updater or map sees the object.
    requestedAppEnt.setAlreadyLoadedPixelData(dcm.getString(Tag.SOPInstanceUID), dsd);

    // Locks the handler so that the updater call or map update and the counter increment are done
    // by one receiving thread at a time.
    synchronized (this)
    {
      if (upd != null)
      {
        // The updater takes a list, so the single object is wrapped in a one-element list.
        List<DicomObject> dcms = new ArrayList<DicomObject>(1);
        dcms.add(dcm);
        upd.instancesLoaded(dcms, requestedAppEnt);
      }
      else
      {
        String serInstUid = dcm.getString(Tag.SeriesInstanceUID);
        List<DicomObject> serie = series.get(serInstUid);
        if (serie == null) {
          // The first instance of a series creates that series' list.
          series.put(serInstUid, serie = new ArrayList<DicomObject>());
        }
        serie.add(dcm);
      }

      instancesLoaded++;
    }

    // Reports the loaded count against the count given at construction, for example 4 of 10.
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
  public synchronized boolean willConsumeRequest(String styUid, String serUid, String insUid, boolean precise)
  {
    // The method is synchronized, so the set is created once even with concurrent callers.
    if (alreadyProcessed == null) {
      alreadyProcessed = new HashSet<String>();
    }

    // Example: series "1.2" and instance "3.4" give the key "1.2_3.4"; a repeated pair returns
    // false without asking the entity again.
    String key = serUid + "_" + insUid;
    if (alreadyProcessed.contains(key)) {
      return false;
    }

    // When the request is not precise, a null instance UID is passed so the entity is asked about
    // the series as a whole.
    boolean contains = requestedAppEnt.containsRequest(styUid, serUid, precise ? insUid : null);
    if (contains) {
      // Only accepted pairs are remembered, so a rejected pair is asked about again on a later
      // call.
      alreadyProcessed.add(key);
    }
    return contains;
  }

  @Override
  public String toString() {
    return "FullHandler in session {" + man.getSessionId() + "}";
  }
}
