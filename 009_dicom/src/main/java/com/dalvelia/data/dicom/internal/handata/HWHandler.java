/*
 * Receives pixel data for instances of a study. It optionally routes the incoming stream through a
 * dump handler, parses the dataset and its pixel data, and finds the matching series in this study
 * or elsewhere under the same root. DataBuilder then attaches the pixel data, and a persistent
 * background "successPixels" event is posted for each affected instance. Work on the data model is
 * serialized by locking on the study object. The progress counters are always 0, and the handler
 * never claims a request.
 */
package com.dalvelia.data.dicom.internal.handata;

import com.dalvelia.data.DumpHandler;
import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.util.DcmLoad;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.EventPriority;
import com.dalvelia.event.IEvent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;

public class HWHandler implements IDataHandler
{
  /**
   * Event ids are looked up by name once, when the class is loaded.
   */
  protected static final int eventSuccessPixels = EventManager.getEventId("successPixels");
  protected static final int eventFailedPixels = EventManager.getEventId("failedPixels");

  // Attributes
  protected EventManager man;
  protected IStudy study;
  protected DumpHandler dumpHandler;

  // Creates a new HWHandler
  public HWHandler(IStudy study, DumpHandler dumpHandler)
  {
    this.man = EventManager.getInstance();
    this.study = study;
    this.dumpHandler = dumpHandler;
  }

  @Override
  public void setRequestedAppEntity(RequestedAppEntity requestedAppEnt) {}

  @Override
  public void onDcmReceive(DicomObject rq, InputStream dataStream, String tsuid) throws IOException
  {
    InputStream input = dataStream;
    DumpHandler.DumpStream dumpStream = null;
    // The dump stream wraps the input, so every byte the parser reads also passes through the
    // dump.
    if (dumpHandler != null)
    {
      dumpStream = dumpHandler.createDumpStream(this, input);
      input = dumpStream;
    }

    DicomInputStream di = DcmLoad.createInStream(new BufferedInputStream(input), tsuid);
    DicomObject dcm = di.readDicomObject();
    
    DicomStreamData dsd = DcmLoad.createDicomStreamData(dcm, di);
    dsd.read(di);

    // The dump is closed only after dsd.read, so the whole dataset, pixel data included, has gone
    // through it; it receives the parsed object and the transfer syntax.
    if (dumpHandler != null) {
      dumpHandler.closeDumpStream(dumpStream, dcm, tsuid);
    }
    
    // Series lookup and pixel attachment for one study run on one thread at a time, since several
    // receives can arrive at once.
    synchronized (study)
    {
      // Can be null when neither this study nor the root knows the series; it is passed on to
      // DataBuilder unchanged.
      ISeries ser = resolveSeries(dcm);

      List<IInstance> affectedInstances = DataBuilder.handlePixelData(ser, dcm, dsd);
      for (int i = 0; i < affectedInstances.size(); i++)
      {
        IInstance inst = affectedInstances.get(i);
        sendNotification(man, inst);
      }

      // An empty list means no instance took the pixel data, and the request command is logged.
      if (affectedInstances.size() == 0) {
        System.out.println("Failed request: " + rq);
      }
    } // synchronized (study)
  }

  /**
   * Tries the handler's own study first, then looks up the study by StudyInstanceUID under the
   * patient's root; returns null if that study or its series is not found.
   */
  protected ISeries resolveSeries(DicomObject dcm)
  {
    // SeriesInstanceUID
    String serUid = dcm.getString(Tag.SeriesInstanceUID);
    ISeries ser = study.getSeries(serUid);
    if (ser != null) {
      return ser;
    }

    // search for study containing the series
    IRoot root = study.getPatient().getRoot();
    String styUid = dcm.getString(Tag.StudyInstanceUID);
    IStudy sty = root.getStudy(styUid);
    if (sty == null) {
      return null;
    }

    // search for series
    return sty.getSeries(serUid);
  }

  /**
   * The destination is built from the instance key with dots replaced, for example key "1.2.3"
   * gives "data.instance.1_2_3"; the event carries the instance as payload and is sent
   * asynchronously.
   */
  public static void sendNotification(EventManager man, IInstance inst)
  {
    IEvent notifyLoaded = man.createEvent(eventSuccessPixels);
    notifyLoaded.setPriority(EventPriority.Bkgnd);
    notifyLoaded.setPersistent(true);
    notifyLoaded.setPayload(inst);
    notifyLoaded.setDestination(null, "data.instance." + inst.getKey().replace('.', '_'));
    notifyLoaded.sendAsync();
  }

  @Override
  public int getNumberOfInstancesToLoad() {
    // Returns 0, which the interface defines as unknown.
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
