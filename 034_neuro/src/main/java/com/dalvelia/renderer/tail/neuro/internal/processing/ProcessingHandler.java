/*
 * Turns session events into EEG marker processing and structured report (SR) storage. On an
 * instance notification it loads the referenced EEG instance and its pixels through the data
 * handler, runs processing into a fresh Markers, and stores the result as an SR. Other events
 * rebuild markers and drug lists from the newest matching SR, start interactive processing, or
 * edit markers and drugs, and each is followed by a markers or drugs event to the processing path.
 * The fields instEeg, markers, drugsGiven, drugsSuggested and summarySrGen are shared between
 * events, so edit and store events depend on an earlier notification, createFromSr or doStart
 * event having set them.
 */
package com.dalvelia.renderer.tail.neuro.internal.processing;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.instances.EegInstanceMerged;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;
import com.dalvelia.renderer.tail.neuro.internal.drug.Drugs;
import com.dalvelia.renderer.tail.neuro.internal.eeg.EegBase;
import com.dalvelia.renderer.tail.neuro.internal.ict4epilepsy.Ict4EpilepsySummarySrGen;
import com.dalvelia.renderer.tail.neuro.internal.marker.MarkerSRUtils;
import com.dalvelia.renderer.tail.neuro.internal.marker.MarkerSeizure;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;
import com.dalvelia.thirdparty.json.Rsp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;

/**
 * One instance holds the state for one EEG at a time. Each event branch replaces or mutates fields
 * rather than carrying that state in the event payload.
 */
public class ProcessingHandler implements IEventHandler {

  /**
   * Event IDs are resolved by name once, when the class loads. The notification is received here;
   * the load and store events are sent to the data handler.
   */
  protected static final int eventNotification = EventManager.getEventId("instance.notification");
  protected static final int eventLoadFull = EventManager.getEventId("loadFullData");
  protected static final int eventLoadPixels = EventManager.getEventId("loadPixels");
  protected static final int eventStoreData = EventManager.getEventId("storeData");

  /**
   * Destination path for every markers, drugs and progress event this handler sends.
   */
  protected static final String ProcessingHandlerPath = "neuro.processing";
  protected static final String Ict4EpilepsyHandlerPath = "ict4epilepsy";

  /**
   * Events sent by this handler. All of them go to ProcessingHandlerPath except the ICT event,
   * which goes to Ict4EpilepsyHandlerPath.
   */
  protected static final int eventMarkersCreated = EventManager.getEventId("markers.created");
  protected static final int eventMarkersCreatedFromSr = EventManager.getEventId("markers.createdFromSr");
  protected static final int eventMarkersStored = EventManager.getEventId("markers.stored");
  protected static final int eventMarkersModified = EventManager.getEventId("markers.modified");
  protected static final int eventDrugsCreated = EventManager.getEventId("drugs.created");
  protected static final int eventIct4EpilepsyDoProcess = EventManager.getEventId("doProcess");

  /**
   * Events handled in handleEvent. The progress event is also sent by fireProcessingStarted with
   * discard info Start, and it is handled when it arrives with End.
   */
  protected static final int eventProcessDoStart = EventManager.getEventId("processing.doStart");
  protected static final int eventProcessProgr = EventManager.getEventId("processing.progr");
  protected static final int eventMarkersCreateFromSr = EventManager.getEventId("markers.createFromSr");
  protected static final int eventMarkersStore = EventManager.getEventId("markers.store");
  protected static final int eventUpdateMarker = EventManager.getEventId("markers.updateMarker");
  protected static final int eventAddSeizure = EventManager.getEventId("markers.addSeizure");
  protected static final int eventUpdateSeizure = EventManager.getEventId("markers.updateSeizure");
  protected static final int eventToggleSeizureDeleted = EventManager.getEventId("markers.toggleSeizureDeleted");
  protected static final int eventDrugsGivenModified = EventManager.getEventId("drugs.given.modified");
  protected static final int eventDrugsSuggestedModified = EventManager.getEventId("drugs.suggested.modified");

  /**
   * Set by the notification and createFromSr branches and read by doStore; the doStart branch
   * leaves it unchanged.
   */
  private IEegInstance instEeg;
  /**
   * Replaced by notification, by doStart, and by createFromSr only when a matching SR was found.
   * The edit branches change this object in place.
   */
  private Markers markers;
  /**
   * Editable drug list, saved in the stored SR. It stays null until createFromSr finds a current
   * SR or doStart fills it with defaults.
   */
  private Drugs drugsGiven;
  /**
   * Read-only list filled from an SR or from the ICT result in doStore. It may still be null when
   * the drugs-created event is sent.
   */
  private Drugs drugsSuggested;
  /**
   * Created once per handler. This class only ever adds source SRs to it, so it keeps collecting
   * them across every store and every createFromSr event.
   */
  private Ict4EpilepsySummarySrGen summarySrGen;

  /**
   * Null means not yet looked up, an empty string means the lookup failed and storing is skipped,
   * and any other value is the export path.
   */
  protected String exportLoc = null;

  public ProcessingHandler() {
    this.summarySrGen = new Ict4EpilepsySummarySrGen();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dalvelia.event.IEventHandler#handleEvent(com.dalvelia.event.IEvent, com.dalvelia.event.IUndoInfo, com.dalvelia.event.IResultInfo)
   */
  @Override
  public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {

    // Fully synchronous pipeline: load, create markers, process, then store without the user flag,
    // so the store happens even if nothing is marked modified.
    if (event.getEventId() == eventNotification) {

      EventManager man = EventManager.getInstance();
      String sId = man.getSessionId();
      System.out.println("{" + sId + "} Trigger Encevis postprocessing");

      // load data for event
      this.instEeg = (IEegInstance) loadData((DicomObject) event.getPayload());

      // Markers are created and announced before processing, so listeners hold the same object
      // that processing then fills.
      this.markers = new Markers();
      fireMarkersCreated();

      // do Encevis processing
      doProcessing(this.instEeg, markers);
      // store results
      doStore(this.instEeg, markers, false);

    }
    else if (event.getEventId() == eventMarkersStore) {

      // User-triggered store; doStore returns without doing anything if the markers are not
      // modified.
      doStore(this.instEeg, this.markers, true);

    }
    else if (event.getEventId() == eventMarkersCreateFromSr) {

      // Payload slot 0 is the EEG instance and slot 1 is the list of non-pixel instances, which
      // may be null.
      Object[] payload = (Object[]) event.getPayload();
      this.instEeg = (IEegInstance) payload[0];
      List<IInstance> nonPixelInstances = (List<IInstance>) payload[1];
      Markers markers = createMarkersFromSr(this.instEeg, nonPixelInstances);
      // A null result means no matching SR was found, so the existing markers and their listeners
      // stay in place.
      if (markers != null) {
        this.markers = markers;
        fireMarkersCreated();
        fireMarkersCreatedFromSr();
      }
      // The summary generator receives every matching SR, not only the newest one used for the
      // markers.
      updateIctSummarySrGen(this.instEeg, nonPixelInstances);
      // Drug lists are read from an SR only while drugsGiven is still null, so later createFromSr
      // events keep the lists already loaded or edited.
      if (this.drugsGiven == null) {
        Ict4EpilepsySummarySrGen.SR currentSr = this.summarySrGen.getCurrentSr();
        if (currentSr == null) {
          log("WARNING: no current SR");
        }
        if (currentSr != null) {
          this.drugsGiven = new Drugs(); 
          this.drugsGiven.setEditable(true);
          this.drugsGiven.fromSrAsDrugsGiven(currentSr.root);
          this.drugsSuggested = new Drugs();
          this.drugsSuggested.setEditable(false);
          this.drugsSuggested.fromSrAsDrugsSuggested(currentSr.root);
          fireDrugsCreated();
        }
      }

    }
    else if (event.getEventId() == eventProcessDoStart) {

      // Payload slot 0 is the EegBase and slot 1 an Integer limit passed to Processing.start.
      Object[] payload = (Object[]) event.getPayload();
      EegBase base = (EegBase) payload[0];
      int maxProcessingResults = ((Integer) payload[1]).intValue();

      this.markers = new Markers();
      fireMarkersCreated();

      Processing proc = new Processing(base);
      // Sent synchronously before start, so listeners receive the Processing and the markers,
      // marked Start, before any results arrive.
      fireProcessingStarted(proc);

      proc.start(this.markers, ProcessingHandlerPath, maxProcessingResults);

      // Every doStart resets drugsGiven to defaults; drugsSuggested is left as it was.
      this.drugsGiven = new Drugs();
      this.drugsGiven.setEditable(true);
      this.drugsGiven.createDefaults();
      this.drugsGiven.triggerDisplay();
      fireDrugsCreated();

    }
    else if (event.getEventId() == eventProcessProgr) {

      // Progress events are told apart by their discard info. Only End triggers a store, and it is
      // not user-triggered, so the modified flag is neither checked nor reset.
      EventDiscardInfo info = event.getDiscardInfo();
      switch (info) {
      case End:
        // do store
        doStore(this.instEeg, this.markers, false);
        break;
      default:
        break;
      }

    }
    else if (event.getEventId() == eventUpdateMarker) {
      // Each edit branch changes this.markers in place and then announces the change
      // asynchronously with the same object.
      JSONObject marker = (JSONObject) event.getPayload();
      this.markers.modifyEntry(marker);
      fireMarkersModified();

    }
    else if (event.getEventId() == eventAddSeizure) {

      JSONObject src = (JSONObject) event.getPayload();
      MarkerSeizure marker = this.markers.addSeizure(src);
      // The caller receives the content of the new seizure through the result under the key
      // "seizure".
      result.put("seizure", marker.getContent());
      fireMarkersModified();

    }
    else if (event.getEventId() == eventUpdateSeizure) {

      JSONObject marker = (JSONObject) event.getPayload();
      this.markers.updateSeizure(marker);
      fireMarkersModified();

    }
    else if (event.getEventId() == eventToggleSeizureDeleted) {

      // The payload is the id of the seizure whose deleted state is flipped.
      String id = (String) event.getPayload();
      this.markers.toggleSeizureDeleted(id);
      fireMarkersModified();

    }
    else if (event.getEventId() == eventDrugsGivenModified) {
      JSONObject jsonDrugs = (JSONObject) event.getPayload();
      // Marking the markers as modified lets a following user-triggered store go ahead even when
      // only drugs changed.
      this.drugsGiven.fromJson(jsonDrugs);
      this.markers.setModified(); // FIXME: necessary?
      fireMarkersModified();
    }
    else if (event.getEventId() == eventDrugsSuggestedModified) {
      JSONObject jsonDrugs = (JSONObject) event.getPayload();
      this.drugsSuggested.fromJson(jsonDrugs);
      this.markers.setModified(); // FIXME: necessary?
      fireMarkersModified();
    }

  }

  /**
   * Sent synchronously and persistent, so every listener has the new Markers before the caller
   * moves on to processing or editing.
   */
  private void fireMarkersCreated() {
    IEvent e = EventManager.getInstance().createEvent(eventMarkersCreated);
    e.setPayload(this.markers);
    e.setDestination(null, ProcessingHandlerPath);
    e.setPersistent(true);
    e.sendSync();
  }

  /**
   * Persistent and asynchronous; sent after the created event, only when the markers came from an
   * SR.
   */
  private void fireMarkersCreatedFromSr() {
    IEvent e = EventManager.getInstance().createEvent(eventMarkersCreatedFromSr);
    e.setPayload(this.markers);
    e.setDestination(null, ProcessingHandlerPath);
    e.setPersistent(true);
    e.sendAsync();
  }

  /**
   * Not persistent; sent only after a user-triggered store has succeeded and the modified flag has
   * been reset.
   */
  private void fireMarkersStored() {
    IEvent e = EventManager.getInstance().createEvent(eventMarkersStored);
    e.setPayload(this.markers);
    e.setDestination(null, ProcessingHandlerPath);
    e.setPersistent(false);
    e.sendAsync();
  }

  /**
   * Not persistent; carries the whole markers object, not just the entry that changed.
   */
  private void fireMarkersModified() {
    IEvent e = EventManager.getInstance().createEvent(eventMarkersModified);
    e.setPayload(this.markers);
    e.setDestination(null, ProcessingHandlerPath);
    e.setPersistent(false);
    e.sendAsync();
  }

  /**
   * The payload is the pair (given, suggested), and either one may be null depending on which
   * branch ran.
   */
  private void fireDrugsCreated() {
    IEvent e = EventManager.getInstance().createEvent(eventDrugsCreated);
    e.setPayload(new Object[] {this.drugsGiven, this.drugsSuggested});
    e.setDestination(null, ProcessingHandlerPath);
    e.setPersistent(true);
    e.sendAsync();
  }

  /**
   * Reuses the progress event ID with discard info Start; the matching End arrives back in
   * handleEvent.
   */
  private void fireProcessingStarted(Processing processing) {
    IEvent e = EventManager.getInstance().createEvent(eventProcessProgr);
    e.setPayload(new Object[] {processing, this.markers});
    e.setDiscardInfo(EventDiscardInfo.Start);
    e.setDestination(null, ProcessingHandlerPath);
    e.setPersistent(true);
    e.sendSync();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dalvelia.event.IEventHandler#handleUndoEvent(com.dalvelia.event.IEvent, com.dalvelia.event.IUndoInfo, com.dalvelia.event.IResultInfo)
   */
  @Override
  public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {

    // nichts tun

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dalvelia.event.IEventHandler#provideAccessControl()
   */
  @Override
  public IDiscardControl provideAccessControl() {
    // No access control is provided for this handler.
    return null;
  }

  /**
   * Builds a load request from the notification's first referenced series and SOP items, in the
   * form URI?sty=S&ser=R&ins=I. It loads the data root synchronously and then loads pixels for the
   * chosen instance.
   */
  protected IInstance loadData(DicomObject dcm) {

    // load full data
    DicomObject refSer = dcm.getNestedDicomObject(Tag.ReferencedSeriesSequence);
    DicomObject refSop = refSer.getNestedDicomObject(Tag.ReferencedSOPSequence);

    String url = refSop.getString(0x0040E010); // Retrieve URI
    String sty = dcm.getString(Tag.StudyInstanceUID);
    String ser = refSer.getString(Tag.SeriesInstanceUID);
    String ins = refSop.getString(Tag.ReferencedSOPInstanceUID);

    String load = url + "?sty=" + sty + "&ser=" + ser + "&ins=" + ins;

    IEvent loadEvent = EventManager.getInstance().createEvent(eventLoadFull);
    loadEvent.setPayload(load);
    loadEvent.setDestination(null, "ch.0.data.handler");
    IResultInfo res = loadEvent.sendSync();
    IRoot root = (IRoot) res.get("dataroot");

    IStudy study = root.getStudy(sty);
    ISeries series = study.getSeries(ser);
    // The first instance of the series is the one returned, found through the study and series
    // UIDs; the ins UID is used only in the load request.
    IInstance inst = series.getInstances().next();

    // load and cache pixel data
    IEvent e = EventManager.getInstance().createEvent(eventLoadPixels);
    // Loaded synchronously so the pixel data is cached before doProcessing reads it.
    e.setPayload(Collections.singletonList(inst));
    e.setDestination(null, "ch.0.data.handler");
    e.sendSync();

    return inst;

  }

  /**
   * The arguments "0", 1, "nolistener" and -1 are passed through to EegBase unchanged. Results are
   * written into the given markers, so the caller keeps the object it already announced.
   */
  protected void doProcessing(IInstance ins, Markers markers) {

    IEegInstance inst = (IEegInstance) ins;

    // create data layer
    EegBase base = EegBase.create(inst, "0", 1);

    // create processing
    Processing proc = new Processing(base);

    // do processing
    base.doProcess(proc, markers, "nolistener", -1);

  }

  protected void doStore(IInstance ins, Markers markers, boolean isTriggeredByUser) {

    // User stores with no changes are skipped; automatic stores always go ahead.
    if (isTriggeredByUser && !markers.isModified()) {
      return;
    }

    // The lookup runs at most once per handler. A "~" is replaced by user.home, so "~/export"
    // becomes <home>/export. Any Throwable, such as a missing key, leaves the path empty so later
    // calls skip storing without trying again.
    if (this.exportLoc == null) {
      try {
        this.exportLoc = ConfigAccess.getConfig().getString("renderer.encevis.export");
        if (this.exportLoc.contains("~")) {
          this.exportLoc = this.exportLoc.replace("~", System.getProperty("user.home"));
        }
        System.out.println("{" + EventManager.getInstance().getSessionId() + "} Debug: Storage location: " + this.exportLoc);
      }
      catch (Throwable th) {
        System.out.println("{" + EventManager.getInstance().getSessionId() + "} Warning! Storage location not specified: renderer.encevis.export");
      }
      if (this.exportLoc == null) {
        this.exportLoc = ""; // indicates failure
      }
    }
    if (this.exportLoc.isEmpty()) {
      return;
    }

    IEegInstance inst = (IEegInstance) ins;
    // First SR: markers and given drugs, with no suggested drugs yet.
    DicomObject sr = MarkerSRUtils.convert(Collections.singletonList(inst), markers, this.drugsGiven, null);

    // Added before the summary is built, so the summary includes this latest SR.
    this.summarySrGen.addSourceSr(sr);
    try {
      DicomObject summarySr = this.summarySrGen.createSummarySR(Collections.singletonList(inst));

      // A null summary skips the ICT call, and the SR is stored without suggested drugs.
      if (summarySr != null) {
        IEvent ictEvent = EventManager.getInstance().createEvent(eventIct4EpilepsyDoProcess);
        ictEvent.setPayload(summarySr);
        ictEvent.setDestination(null, Ict4EpilepsyHandlerPath);
        IResultInfo res = ictEvent.sendSync();
        JSONObject ictResult = (JSONObject) res.get("result");
        log("DEBUG: ICT RESULT: " + ictResult);
        if (ictResult != null) {
          // Only the antiEpilepticDrugs object of the result is used.
          ictResult = ictResult.getJSONObject("antiEpilepticDrugs");
          if (this.drugsSuggested == null) {
            this.drugsSuggested = new Drugs();
            this.drugsSuggested.setEditable(false);
          }
          this.drugsSuggested.fromIctResult(ictResult);
          this.drugsSuggested.triggerDisplay();
          // The SR is rebuilt so the stored version also contains the suggested drugs just
          // received.
          sr = MarkerSRUtils.convert(Collections.singletonList(inst), markers, this.drugsGiven, this.drugsSuggested);
          fireDrugsCreated();
        }
      }
    }
    catch (Exception ex1) {
      // A failure anywhere in the summary or ICT path is only printed, and storing continues with
      // the SR built so far.
      ex1.printStackTrace();
    }

    // store
    IEvent storeEvent = EventManager.getInstance().createEvent(eventStoreData);
    // The data handler reports the outcome under "lrqh", which is checked with Rsp.isSuccess.
    storeEvent.setPayload(new Object[] {this.exportLoc, sr});
    storeEvent.setDestination(null, "ch.0.data.handler");
    IResultInfo res = storeEvent.sendSync();
    JSONObject ret = (JSONObject) res.get("lrqh");
    if (!Rsp.isSuccess(ret)) {
      System.out.println("{" + EventManager.getInstance().getSessionId() + "} SR storage failed!");
      System.out.println(ret);
    }
    else if (isTriggeredByUser) {
      markers.resetModified();
      fireMarkersStored();
    }

  }

  /**
   * Picks the newest SR that matches the EEG. The date comes from Creation, then Acquisition, then
   * Series, then Study date and time, and 0 is used when none is present. Because the comparison
   * is strict, an earlier SR in the list wins a tie. An undated SR can still be chosen, because
   * maxDate starts at Long.MIN_VALUE. For example, SR A dated 5 and undated SR B give d=5 and d=0,
   * so A is chosen.
   */
  private Markers createMarkersFromSr(IEegInstance instEeg, List<IInstance> nonPixelInstances) {

    if (nonPixelInstances == null) {
      return null;
    }

    long maxDate = Long.MIN_VALUE;
    IInstance nonPixelInstance = null;

    for (int i = 0; i < nonPixelInstances.size(); i++) {
      IInstance candidate = nonPixelInstances.get(i);
      DicomObject dcm = candidate.getDicomObject();
      if (isSr(dcm)) {
        Date date = null;
        if (date == null) {
          date = dcm.getDate(Tag.CreationDate, Tag.CreationTime); // Creation Date / Creation Time
        }
        if (date == null) {
          date = dcm.getDate(Tag.AcquisitionDate, Tag.AcquisitionTime);
        }
        if (date == null) {
          date = dcm.getDate(Tag.SeriesDate, Tag.SeriesTime);
        }
        if (date == null) {
          date = dcm.getDate(Tag.StudyDate, Tag.StudyTime);
        }
        long d = (date == null ? 0L : date.getTime());
        // The costly match check runs only for candidates newer than the current best.
        if (d > maxDate) {
          // check whether the SR belongs to the provided EEG instance
          if (this.isSrForEeg(instEeg, candidate)) {
            maxDate = d;
            nonPixelInstance = candidate;
          }
        }
      }
    }

    if (nonPixelInstance == null) { // no result found yet
      return null;
    }

    // create markers from the newest matching SR
    return MarkerSRUtils.convert(instEeg, nonPixelInstance.getDicomObject());

  }

  /**
   * Every SR that matches the EEG is added, in list order, so the same SR can be added again on
   * repeated events.
   */
  private void updateIctSummarySrGen(IEegInstance instEeg, List<IInstance> nonPixelInstances) {

    if (nonPixelInstances == null) {
      return;
    }

    for (int i = 0; i < nonPixelInstances.size(); i++) {

      IInstance candidate = nonPixelInstances.get(i);
      DicomObject dcm = candidate.getDicomObject();

      // check whether is SR
      if (!isSr(dcm)) {
        continue;
      }

      // check whether SR is related to EEG
      if (!isSrForEeg(instEeg, candidate)) {
        continue;
      }

      this.summarySrGen.addSourceSr(dcm);

    }

  }

  /**
   * Modality must be exactly "SR"; a missing modality counts as not an SR.
   */
  private boolean isSr(DicomObject dcm) {
    String mod = dcm.getString(Tag.Modality);
    if (!"SR".equals(mod)) {
      return false;
    }
    return true;
  }

  /**
   * Checks run in order: same patient ID (two missing IDs count as equal), the SOP class, the
   * first concept name code (value 100000 or 100001 in scheme VA), and a referenced waveform UID
   * that matches the EEG. An empty reference list always fails the last check.
   */
  private boolean isSrForEeg(IInstance instEeg, IInstance instSr) {

    DicomObject dcmEeg = instEeg.getDicomObject();
    DicomObject dcmSr = instSr.getDicomObject();

    // check for same patient ID
    if (!equals(dcmEeg.getString(Tag.PatientID), dcmSr.getString(Tag.PatientID))) {
      return false;
    }

    // check for Comprehensive SR document
    String srSopClassUid = dcmSr.getString(Tag.SOPClassUID);
    if (!equals(srSopClassUid, "1.2.840.10008.5.1.4.1.1.88.33")) {
      return false;
    }

    // check for exact document type
    DicomElement conceptNameCodeSeq = dcmSr.get(Tag.ConceptNameCodeSequence);
    if (conceptNameCodeSeq == null || conceptNameCodeSeq.countItems() == 0) {
      return false;
    }
    DicomObject conceptNameCode = conceptNameCodeSeq.getDicomObject(0);
    if (!equals(conceptNameCode.getString(Tag.CodeValue), "100000")
        && !equals(conceptNameCode.getString(Tag.CodeValue), "100001")) {
      return false;
    }
    if (!equals(conceptNameCode.getString(Tag.CodingSchemeDesignator), "VA")) {
      return false;
    }

    // check for matching EEG SOP instance (referenced by the SR)
    List<String> refSopInstUids = getRefSopInstanceUidsFromSr(dcmSr);
    // A merged EEG matches if it contains any referenced UID. A plain EEG matches only if its own
    // SOPInstanceUID is in the list.
    if (instEeg instanceof EegInstanceMerged) {
      EegInstanceMerged instMergedEeg = (EegInstanceMerged) instEeg;
      boolean match = false;
      for (int i = 0; i < refSopInstUids.size(); i++) {
        if (instMergedEeg.containsSopInstanceUid(refSopInstUids.get(i))) {
          match = true;
          break;
        }
      }
      if (!match) {
        return false;
      }
    }
    else {
      boolean match = false;
      for (int i = 0; i < refSopInstUids.size(); i++) {
        if (dcmEeg.getString(Tag.SOPInstanceUID).equals(refSopInstUids.get(i))) {
          match = true;
          break;
        }
      }
      if (!match) {
        return false;
      }
    }

    // matching SR found
    return true;

  }

  /**
   * Collects ReferencedSOPInstanceUID values from WAVEFORM items nested directly under top-level
   * content items coded 111028 in scheme DCM, going exactly two levels deep. Items without the UID
   * add null entries. Without a ContentSequence the list is empty.
   */
  private List<String> getRefSopInstanceUidsFromSr(DicomObject dcm) {

    List<String> ret = new ArrayList<String>();

    DicomElement contentSeq = dcm.get(Tag.ContentSequence);
    if (contentSeq == null) {
      return ret;
    }

    for (int i = 0; i < contentSeq.countItems(); i++) {
      DicomObject contentItem = contentSeq.getDicomObject(i);
      DicomElement conceptNameCodeSeq = contentItem.get(Tag.ConceptNameCodeSequence);
      if (conceptNameCodeSeq == null || conceptNameCodeSeq.countItems() <= 0) {
        continue;
      }
      DicomObject conceptNameCode = conceptNameCodeSeq.getDicomObject(0);
      if ("DCM".equals(conceptNameCode.getString(Tag.CodingSchemeDesignator))
          && "111028".equals(conceptNameCode.getString(Tag.CodeValue))) {
        DicomElement imgLibContentSeq = contentItem.get(Tag.ContentSequence);
        if (imgLibContentSeq != null) {
          for (int j = 0; j < imgLibContentSeq.countItems(); j++) {
            DicomObject imgLibContentItem = imgLibContentSeq.getDicomObject(j);
            if ("WAVEFORM".equals(imgLibContentItem.getString(Tag.ValueType))) {
              DicomElement refSopSeq = imgLibContentItem.get(Tag.ReferencedSOPSequence);
              if (refSopSeq != null) {
                for (int k = 0; k < refSopSeq.countItems(); k++) {
                  DicomObject refSopItem = refSopSeq.getDicomObject(k);
                  String refSopInstUid = refSopItem.getString(Tag.ReferencedSOPInstanceUID);
                  ret.add(refSopInstUid);
                }
              }
            }
          }
        }
      }
    }

    return ret;

  }

  /**
   * Null-safe string equality: two nulls are equal, and one null is not equal to a string.
   */
  private boolean equals(String s1, String s2) {
    if (s1 == s2) {
      return true;
    }
    if (s1 == null || s2 == null) {
      return false;
    }
    return s1.equals(s2);
  }

  /**
   * Prefixes the message with the runtime class's simple name, so a subclass logs under its own
   * name.
   */
  protected void log(Object o) {
    System.out.println(getClass().getSimpleName() + ": " + o);
  }

}
