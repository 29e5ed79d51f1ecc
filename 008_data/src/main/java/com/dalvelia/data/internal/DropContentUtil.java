/*
 * Turns a drop event on a viewer channel into DICOM loading and display events. A JSON payload is
 * a command routed by its "cmd" value; any other payload is content that is extracted into a DICOM
 * header. The header is loaded through a data handler into the root study tree, then shown by a
 * "subset" event, or handed to attach, insert or replace layout events. Each handler that loads
 * successfully is appended to the caller's usedHandlers list. Events are addressed as
 * "ch.<chan>.<suffix>", and all except one navigation event are sent synchronously, so they run in
 * the order shown.
 */
package com.dalvelia.data.internal;

import com.dalvelia.data.DataManager;
import com.dalvelia.data.DumpHandler;
import com.dalvelia.data.IDataHandler;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.extractor.DicomExtractor;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.utils.IntHashtable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.json.JSONObject;

public class DropContentUtil {

  /**
   * Chooses which layout event handleAdd sends at its end: attach at a location, insert at a
   * position, or replace a display set.
   */
  protected static enum Method {
    Attach,
    Insert,
    Replace;
  }

  /**
   * Event ids are looked up by name once, when the class loads, and shared by every call.
   */
  protected static final int eventContentDrop = EventManager.getEventId("contentDrop");
  protected static final int eventSubset = EventManager.getEventId("subset");
  protected static final int eventAttachDispSet = EventManager.getEventId("action.attach.dispset");
  protected static final int eventInsertDispSet = EventManager.getEventId("action.insert.dispset");
  protected static final int eventReplacDispSet = EventManager.getEventId("action.replace.dispset");
  protected static final int eventAvailImgSets = EventManager.getEventId("availableImageSets");
  protected static final int eventAllocImgSetNr = EventManager.getEventId("allocImgSetNr");
  protected static final int eventAccessHP = EventManager.getEventId("accessHp");
  protected static final int eventPresetSelect = EventManager.getEventId("preset.selected");

  public static void handleContentDrop(IRoot root, DataManager dm, List<IDataHandler> usedHandlers,
      String chan, IEvent event, DumpHandler dumpHandler) {
    // A JSONObject payload is a command; anything else is raw content (String, byte[] or
    // DicomObject) to load and display.
    if (event.getPayload() instanceof JSONObject) {
      handleContentCmd(root, dm, usedHandlers, chan, (JSONObject) event.getPayload());
    } else {
      handleContentLoad(root, dm, usedHandlers, chan, event.getPayload(), dumpHandler);
    }
  }

  public static void handleContentCmd(IRoot root, DataManager dm, List<IDataHandler> usedHandlers,
      String chan, JSONObject command) {
    // getString throws if "cmd" is missing. The "load" branch passes "cont" as a String and has no
    // dump handler.
    String cmd = command.getString("cmd");
    if ("apply".equals(cmd)) {
      handleApply(root, chan, command);
    } else if ("load".equals(cmd)) {
      handleContentLoad(root, dm, usedHandlers, chan, command.getString("cont"), null);
    } else if ("attach".equals(cmd)) {
      handleAttach(root, dm, usedHandlers, chan, command, null);
    } else if ("insert".equals(cmd)) {
      handleInsert(root, dm, usedHandlers, chan, command, null);
    } else if ("replace".equals(cmd)) {
      handleReplace(root, dm, usedHandlers, chan, command, null);
    } else {
      System.out.println("Unknown command: " + cmd);
      System.out.println(command);
    }
  }

  protected static void handleApply(IRoot root, String chan, JSONObject command) {
    String cont = command.getString("cont");
    // startsWith checks "VA-CMD" without the space, but substring drops "VA-CMD " (7 characters),
    // so "VA-CMD {...}" leaves just the JSON text.
    if (cont.startsWith("VA-CMD")) {
      JSONObject vaData = new JSONObject(cont.substring("VA-CMD ".length()));
      String styId = vaData.optString("sty");
      String serId = vaData.optString("ser");
      String hp = vaData.optString("hp");
      // Builds a request such as "sty=S1&ser=R2" for SubsetComposer; the nodes go to the
      // lightweight data channel with the "hp" value and "createGui".
      String showRequest =
          "sty=" + styId + (serId != null ? ("&ser=" + serId) : "");
      List<IDicomNode> nodes = SubsetComposer.compose(root, Collections.singletonList(showRequest));
      IEvent eL = EventManager.getInstance().createEvent(eventSubset);
      eL.setPayload(new Object[] {nodes,hp,"createGui"});
      eL.setDestination(null, "ch."+chan+".data.lightweight");
      eL.sendSync();
    } else {
      // Content without the VA-CMD prefix is sent on unchanged as a new contentDrop event to the
      // destination named in "dst".
      IEvent apply = EventManager.getInstance().createEvent(eventContentDrop);
      apply.setPayload(cont);
      apply.setDestination(null, command.getString("dst"));
      apply.sendSync();
    }
  }

  protected static void handleContentLoad(IRoot root, DataManager dm, List<IDataHandler> usedHandlers,
      String chan, Object payload, DumpHandler dumpHandler) {
    // Only a String payload is kept as content for the data handler; byte[] and DicomObject
    // payloads pass null.
    String content = payload instanceof String ? (String)payload : null;
    DicomObject header = extract(payload);
    // For OT headers of this one SOP Class UID, Modality and SOPClassUID are removed and "One up"
    // is forced. fixBrokenHeader, called from handleLoad, then fills both with its fallback
    // values.
    if ("OT".equals(header.getString(Tag.Modality))) {
      if ("1.2.840.10008.5.1.4.1.1.7".equals(header.getString(Tag.SOPClassUID))) {
        header.remove(Tag.Modality);
        header.remove(Tag.SOPClassUID);
        header.putString(Tag.HangingProtocolName, VR.SH, "One up");
      }
    }
    // Headers of this SOP Class UID are structured displays: each referenced presentation state is
    // loaded on its own and all are shown together.
    if ("1.2.840.10008.5.1.4.1.1.131".equals(header.getString(Tag.SOPClassUID))) {
      handleContentLoadStructuredDisplay(root, dm, usedHandlers, chan, header, content, "noupdate", dumpHandler);
    } else {
      handleLoad(root, dm, usedHandlers, chan, header, content, "noupdate", dumpHandler);
      handleDisplay(root, dm, chan, header);
    }
  }

  private static void handleContentLoadStructuredDisplay(IRoot root, DataManager dm, List<IDataHandler> usedHandlers,
      String chan, DicomObject sd, String content, String hpDirective, DumpHandler dumpHandler) {
    StructuredDisplayHP hp = new StructuredDisplayHP();
    IntHashtable<int[]> syncLookup = createSyncLookup(sd);
    ArrayList<DicomObject> headers = new ArrayList<DicomObject>();
    // (0072,0422) Structured Display Image Box Sequence
    DicomElement imgBoxSeq = sd.get(0x00720422);
    // Boxes are numbered from 1 in createSyncLookup, so box i here is number i+1 there.
    for (int i = 0; i < imgBoxSeq.countItems(); i++) {
      DicomObject imgBox = imgBoxSeq.getDicomObject(i);
      hp.addStructuredDisplayImageBox(imgBox, syncLookup);
      DicomElement refPresSeq = imgBox.get(Tag.ReferencedPresentationStateSequence);
      for (int j = 0; j < refPresSeq.countItems(); j++) {
        DicomObject refPres = refPresSeq.getDicomObject(j);
        // private DALVELIA element: resolved block of the creator, element byte 0x81
        DicomElement embPresSeq = refPres.get(~0xff & sd.resolveTag(0x00930081, "DALVELIA", false) | 0x81);
        DicomObject embPres = embPresSeq.getDicomObject(0);
        DicomElement refImgSeq = imgBox.get(Tag.ReferencedImageSequence);
        // The box's referenced images are copied into a new ReferencedInstanceSequence on the
        // first referenced series of the embedded presentation state, so loading it covers exactly
        // that box's images.
        DicomObject refSer = embPres.get(Tag.ReferencedSeriesSequence).getDicomObject(0);
        DicomElement refInstSeq = refSer.putSequence(Tag.ReferencedInstanceSequence);
        for (int ii = 0; ii < refImgSeq.countItems(); ii++) {
          refInstSeq.addDicomObject(refImgSeq.getDicomObject(ii));
        }
        handleLoadStructuredDisplay(root, dm, usedHandlers, chan, embPres, content, hpDirective, dumpHandler);
        headers.add(embPres);
      }
    }
    handleDisplayStructuredDisplay(root, dm, chan, headers, sd, hp);
  }

  /**
   * Maps each image box number to the array of box numbers synchronized with it. With four boxes,
   * a sync item [1,2] and boxes 3 and 4 of layout MPR, the result is 1→[1,2], 2→[1,2], 3→[3,4],
   * 4→[3,4].
   */
  private static IntHashtable<int[]> createSyncLookup(DicomObject sd) {
    IntHashtable<int[]> syncLookup = new IntHashtable<int[]>();
    // (0072,0430) Image Box Synchronization Sequence
    DicomElement syncSeq = sd.get(0x00720430);
    if (syncSeq != null) {
      for (int i = 0; i < syncSeq.countItems(); i++) {
        DicomObject syncObj = syncSeq.getDicomObject(i);
        // (0072,0432) Synchronized Image Box List
        addLookups(syncLookup, syncObj.getInts(0x00720432));
      }
    }
    // MPR boxes that are in no sync item are gathered into one further shared group.
    List<Integer> ints = new ArrayList<Integer>();
    DicomElement imgBoxSeq = sd.get(0x00720422);
    for (int i = 0; i < imgBoxSeq.countItems(); i++) {
      DicomObject imgBox = imgBoxSeq.getDicomObject(i);
      String lyt = imgBox.getString(Tag.ImageBoxLayoutType);
      if ("MPR".equals(lyt)) {
        if (syncLookup.get(i + 1) == null) {
          ints.add(Integer.valueOf(i + 1));
        }
      }
    }
    int[] intArr = new int[ints.size()];
    for (int i = 0; i < ints.size(); i++) {
      intArr[i] = ints.get(i).intValue();
    }
    addLookups(syncLookup, intArr);
    return syncLookup;
  }

  /**
   * Every id in a group maps to the same array instance. An id that appears in a later group is
   * overwritten by that group.
   */
  private static void addLookups(IntHashtable<int[]> syncLookup, int[] syncIds) {
    for (int j = 0; j < syncIds.length; j++) {
      syncLookup.put(syncIds[j], syncIds);
    }
  }

  private static void handleLoadStructuredDisplay(IRoot root, DataManager dm, List<IDataHandler> usedHandlers,
      String chan, DicomObject header, String content,
      String hpDirective, DumpHandler dumpHandler) {
    // The protocol string is read from private element 0x22 in the block resolved for the creator;
    // it selects the data handler.
    String protocol = header.getString(~0xff & header.resolveTag(0x00930022, "DALVELIA", false) | 0x22);
    IDataHandler dataHandler = dm.getDataHandler(protocol);
    fixBrokenHeader(header);
    // Repair, selection marking and the merge into the study tree all run before the handler's
    // load request. The handler is recorded only if the request returns normally.
    root.markSelectionSpecified();
    DataBuilder.mergeLWStudyDcm(root, Collections.singletonList(header));
    DataBuilder.selectLWDcm(root, Collections.singletonList(header), null);
    try {
      dataHandler.handleLoadRequest(header, root, content, hpDirective, chan, dumpHandler, null);
      usedHandlers.add(dataHandler);
    } catch (Throwable th) {
      // The header text becomes the message of the rethrown exception.
      throw new RuntimeException(header.toString());
    }
  }

  private static void handleDisplayStructuredDisplay(IRoot root, DataManager dm, String chan,
      ArrayList<DicomObject> headers, DicomObject sd, StructuredDisplayHP hp) {
    // Instances are de-duplicated by SOP Instance UID across all presentation states. The
    // presentation state's own "#0" instance is then added for each header, outside that check.
    Set<String> dupCheck = new HashSet<String>();
    List<IDicomNode> nodes = new ArrayList<IDicomNode>();
    for (int i = 0; i < headers.size(); i++) {
      DicomObject header = headers.get(i);
      List<IDicomNode> subsetNodes = SubsetComposer.compose(root, header);
      for (int s = 0; s < subsetNodes.size(); s++) {
        IDicomNode sub = subsetNodes.get(s);
        String insUid = sub.getDicomObject().getString(Tag.SOPInstanceUID);
        if (!dupCheck.contains(insUid)) {
          dupCheck.add(insUid);
          nodes.add(sub);
        }
      }
      IInstance meta =
          root.getStudy(header.getString(Tag.StudyInstanceUID))
              .getSeries(header.getString(Tag.SeriesInstanceUID))
              .getInstance(header.getString(Tag.SOPInstanceUID)+"#0");
      nodes.add(meta);
    }
    IEvent eL = EventManager.getInstance().createEvent(eventSubset);
    // The "~StructuredDisplay~" marker and the hanging protocol object built from the image boxes
    // go with the nodes in one subset event.
    eL.setPayload(new Object[] {nodes, "~StructuredDisplay~", "createGui", hp.getDicomObject()});
    eL.setDestination(null, "ch."+chan+".data.lightweight");
    eL.sendSync();
    int nDisplaySets = hp.getDisplaySetCount();
    for (int displaySet = 0; displaySet < nDisplaySets; displaySet++) {
      StructuredDisplayHP.NavigInfo navigInfo = hp.getNavigInfo(displaySet);
      // Only display sets with a positive start position are stepped forward. Display set 0 is
      // addressed as "naviui.ds1", and the event is sent asynchronously with Single discard info.
      if (navigInfo != null && navigInfo.pos > 0) {
        JSONObject payload = new JSONObject();
        payload.put("payload", navigInfo.pos);
        int dsNr = displaySet + 1;
        IEvent e = EventManager.getInstance().createEvent(EventManager.getEventId("action.img.navi.next"));
        e.setDestination(null, "ch." + chan + ".naviui.ds" + dsNr);
        e.setPayload(payload);
        e.setDiscardInfo(EventDiscardInfo.Single);
        e.sendAsync();
      }
    }
  }

  private static void fixBrokenHeader(DicomObject header) {
    if (header.getString(Tag.SOPClassUID) == null) {
      header.putString(Tag.SOPClassUID, VR.UI, "1.3.6.1.4.1.40771.1002");
    }
    if (header.getString(Tag.Modality) == null) {
      header.putString(Tag.Modality, VR.CS, "PR");
    }
    if (header.getString(Tag.SeriesInstanceUID) == null) {
      header.putString(Tag.SeriesInstanceUID, VR.UI,
          header.get(Tag.ReferencedSeriesSequence).getDicomObject().getString(Tag.SeriesInstanceUID) + ".0");
    }
  }

  private static void handleLoad(IRoot root, DataManager dm, List<IDataHandler> usedHandlers,
      String chan, DicomObject header, String content,
      String hpDirective, DumpHandler dumpHandler) {
    // Unlike the structured-display path, the resolved tag is used as returned, without setting
    // the element byte.
    String protocol = header.getString(header.resolveTag(0x00930022, "DALVELIA", false));
    IDataHandler dataHandler = dm.getDataHandler(protocol);
    fixBrokenHeader(header);
    root.markSelectionSpecified();
    DataBuilder.mergeLWStudyDcm(root, Collections.singletonList(header));
    DataBuilder.selectLWDcm(root, Collections.singletonList(header), null);
    try {
      dataHandler.handleLoadRequest(header, root, content, hpDirective, chan, dumpHandler, null);
      usedHandlers.add(dataHandler);
    } catch (Throwable th) {
      // Any Throwable from the handler is rethrown with the header text as message and the
      // original as cause; the handler is then not recorded.
      throw new RuntimeException(header.toString(),th);
    }
  }

  private static void handleDisplay(IRoot root, DataManager dm, String chan, DicomObject header) {
    List<IDicomNode> nodes = SubsetComposer.compose(root, header);
    // The instance key joins the SOP Instance UID and the frame index, e.g. "1.2.3#2". The
    // instance must already be in the study tree after handleLoad, or
    // getStudy/getSeries/getInstance yields null.
    int idx = DcmValue.getFrameIndex(header);
    IInstance meta =
        root.getStudy(header.getString(Tag.StudyInstanceUID))
            .getSeries(header.getString(Tag.SeriesInstanceUID))
            .getInstance(header.getString(Tag.SOPInstanceUID)+"#"+idx);
    nodes.add(meta);
    String hp = resolveHP(header);
    IEvent eL = EventManager.getInstance().createEvent(eventSubset);
    eL.setPayload(new Object[] {nodes,hp,"createGui"});
    eL.setDestination(null, "ch."+chan+".data.lightweight");
    eL.sendSync();
  }

  /**
   * An explicit HangingProtocolName wins; otherwise ImageType needs at least four values. Value 3
   * "IMAGE" gives "One up"; "VOL" with value 4 "MPR" gives "MPR"; any other case gives null.
   */
  private static String resolveHP(DicomObject header) {
    String hp = header.getString(Tag.HangingProtocolName);
    if (hp != null) return hp;
    String[] imgType = header.getStrings(Tag.ImageType);
    if (imgType != null && imgType.length > 3) {
      String dispMeth = imgType[2];
      if ("IMAGE".equals(dispMeth)) {
        return "One up";
      } else if ("VOL".equals(dispMeth)) {
        String dispMode = imgType[3];
        if ("MPR".equals(dispMode)) {
          return "MPR";
        }
      }
    }
    return null;
  }

  /**
   * A String is read as an upload, a byte[] as raw bytes, and a DicomObject is returned as is. Any
   * other type yields null.
   */
  public static DicomObject extract(Object payload) {
    if (payload instanceof String) {
      return DicomExtractor.extractFromUpload((String) payload);
    } else if (payload instanceof byte[]) {
      return DicomExtractor.extractFromBytes((byte[]) payload);
    } else if (payload instanceof DicomObject) {
      return (DicomObject) payload;
    } else {
      return null;
    }
  }

  protected static void handleAttach(IRoot root, DataManager dm, List<IDataHandler> usedHandlers,
      String chan, JSONObject command, DumpHandler dumpHandler) {
    handleAdd(root, dm, usedHandlers, chan, command, Method.Attach, dumpHandler);
  }

  protected static void handleInsert(IRoot root, DataManager dm, List<IDataHandler> usedHandlers,
      String chan, JSONObject command, DumpHandler dumpHandler) {
    handleAdd(root, dm, usedHandlers, chan, command, Method.Insert, dumpHandler);
  }

  protected static void handleReplace(IRoot root, DataManager dm, List<IDataHandler> usedHandlers,
      String chan, JSONObject command, DumpHandler dumpHandler) {
    handleAdd(root, dm, usedHandlers, chan, command, Method.Replace, dumpHandler);
  }

  /**
   * Resolves the dropped content to an image-set key and a header, then sends one layout event for
   * meth. A VA-CMD "preset" command only forwards a preset selection and returns without any
   * layout event.
   */
  private static void handleAdd(IRoot root, DataManager dm, List<IDataHandler> usedHandlers,
      String chan, JSONObject command, Method meth, DumpHandler dumpHandler) {
    String cont = command.getString("cont");
    DicomObject dcm = null;
    List<? extends IDicomNode> nodes = null;
    String isKey = null;
    if (cont.startsWith("VA-CMD")) {
      JSONObject vaData = new JSONObject(cont.substring("VA-CMD ".length()));
      String cmd = vaData.optString("cmd");
      if ("preset".equals(cmd)) {
        // Without "disp" the preset command does nothing.
        if (command.has("disp")) {
          String ds = command.getString("disp");
          String id = vaData.getString("id");
          JSONObject obj = new JSONObject();
          obj.put("ds", ds);
          obj.put("preset", id);
          IEvent e = EventManager.getInstance().createEvent(eventPresetSelect);
          e.setPayload(obj);
          e.setDestination(null, "ch."+chan+".tf.handler");
          e.sendSync();
        }
        return;
      }
      // With an "isk" key already given, no nodes are resolved. The hanging-protocol handler then
      // gets null nodes, and image-set allocation below is skipped.
      isKey = vaData.optString("isk", null);
      if (isKey == null) {
        nodes = resolve(root, vaData);
      }
      IEvent accessHP = EventManager.getInstance().createEvent(eventAccessHP);
      accessHP.setPayload(new Object[] {vaData.getString("hp"), nodes});
      accessHP.setDestination(null, "ch."+chan+".hp.handler");
      IResultInfo res = accessHP.sendSync();
      // The hanging-protocol handler's result supplies the header that is passed to the layout
      // event.
      dcm = (DicomObject) res.get("hp");
    } else {
      try {
        dcm = extract(cont);
        // "nodisplay" loads the content without its own display; placing it is left to the layout
        // event. Any failure is printed and the drop is abandoned.
        handleLoad(root, dm, usedHandlers, chan, dcm, null, "nodisplay", dumpHandler);
        nodes = resolve(root, dcm);
      } catch (Throwable th) {
        th.printStackTrace();
        return;
      }
    }
    if (isKey == null) {
      // The hang-protocol handler allocates an image set for the nodes. Its container is published
      // as a persistent "availableImageSets" notification, and its key identifies the image set in
      // the layout event.
      IEvent getImgSetNr = EventManager.getInstance().createEvent(eventAllocImgSetNr);
      getImgSetNr.setPayload(nodes);
      getImgSetNr.setDestination(null, "ch." + chan + ".hp.handler");
      IResultInfo res = getImgSetNr.sendSync();
      ImageSetContainer imgSetCont = (ImageSetContainer) res.get("imgSetCont");
      IEvent avail = EventManager.getInstance().createEvent(eventAvailImgSets);
      avail.setPayload(imgSetCont);
      avail.setDestination(null, "ch." + chan + ".hp.notify");
      avail.setPersistent(true);
      avail.sendSync();
      isKey = (String) res.get("imgSetKey");
    }
    if (meth == Method.Attach) {
      String loc = command.getString("loc");
      // "loc" is required. The range defaults to the full span 0.0–1.0 when "from" or "to" is
      // absent.
      double from = command.optDouble("from", 0.0);
      double to = command.optDouble("to", 1.0);
      IEvent attach = EventManager.getInstance().createEvent(eventAttachDispSet);
      attach.setPayload(new Object[] {isKey, dcm, loc, from, to});
      attach.setDestination(null, "ch." + chan + ".layout.handler");
      attach.sendSync();
    } else if (meth == Method.Insert) {
      // getDouble throws if "xPos" or "yPos" is missing, so insert commands must carry both.
      double xPos = command.getDouble("xPos");
      double yPos = command.getDouble("yPos");
      IEvent insert = EventManager.getInstance().createEvent(eventInsertDispSet);
      insert.setPayload(new Object[] {isKey, dcm, xPos, yPos});
      insert.setDestination(null, "ch." + chan + ".layout.handler");
      insert.sendSync();
    } else if (meth == Method.Replace) {
      String ds = command.getString("disp");
      IEvent insert = EventManager.getInstance().createEvent(eventReplacDispSet);
      insert.setPayload(new Object[] {isKey, dcm, ds});
      insert.setDestination(null, "ch." + chan + ".layout.handler");
      insert.sendSync();
    }
  }

  /**
   * Builds the same "sty=…&ser=…" request as handleApply and composes nodes from it.
   */
  protected static List<? extends IDicomNode> resolve(IRoot root, JSONObject vaData) {
    String styId = vaData.optString("sty");
    String serId = vaData.optString("ser");
    String showRequest =
        "sty=" + styId + (serId != null ? ("&ser=" + serId) : "");
    return SubsetComposer.compose(root, Collections.singletonList(showRequest));
  }

  /**
   * After the composed subset, adds the stored "#0" instance for the header's UIDs when the study
   * tree has it. Otherwise it appends the instances DataBuilder builds from the header itself.
   */
  protected static List<IDicomNode> resolve(IRoot root, DicomObject cont) {
    List<IDicomNode> nodes = SubsetComposer.compose(root, cont);
    String styUid = cont.getString(Tag.StudyInstanceUID);
    String serUid = cont.getString(Tag.SeriesInstanceUID);
    String insUid = cont.getString(Tag.SOPInstanceUID);
    IStudy sty = root.getStudy(styUid);
    ISeries ser = sty != null ? sty.getSeries(serUid) : null;
    IInstance ins = ser != null ? ser.getInstance(insUid+"#0") : null;
    if (ins != null) nodes.add(ins);
    else nodes.addAll(DataBuilder.createIInstance(cont));
    return nodes;
  }

}
