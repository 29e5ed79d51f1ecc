/*
 * Builds a DICOM structured-report summary from collected source reports. addSourceSr keeps only
 * reports that carry a waveform-acquired node. createSummarySR sorts those in place by content
 * date and time. It then appends one record for the latest report and one for a baseline chosen
 * from earlier reports. Each record holds acquisition date, duration, seizures per hour, the
 * seizures not marked deleted, and any drugs-given container. debugWriteFiles writes a finished
 * summary out as DICOM and JSON files.
 */
package com.dalvelia.renderer.tail.neuro.internal.ict4epilepsy;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.util.DcmConstr;
import com.dalvelia.dicom.util.DcmUtils;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.sr.Codes;
import com.dalvelia.sr.DcmConstrSR;
import com.dalvelia.sr.builder.meaning.MeaningFactory;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.DateTime;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;
import com.dalvelia.sr.tree.Waveform;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomOutputStream;
import org.json.JSONObject;

public class Ict4EpilepsySummarySrGen {

  private static final MeaningFactory fac = MeaningFactory.getInstance();

  /**
   * Kept in insertion order until createSummarySR sorts it ascending by SR date.
   */
  private ArrayList<DicomObject> srcSRs = new ArrayList<>();

  /**
   * Rejects reports without a waveform-acquired node and reports already present according to
   * equals.
   */
  public void addSourceSr(DicomObject sr) {
    if (!isSourceSr(sr))
      return;
    if (srcSRs.contains(sr))
      return;
    srcSRs.add(sr);
  }

  private boolean isSourceSr(DicomObject sr) {
    Root srcRoot = new Root(sr);
    Waveform srcAcqInfo = (Waveform) srcRoot
        .getChild(Codes.DCM.WaveformAcquired);
    if (srcAcqInfo == null)
      return false;
    return true;
  }

  public DicomObject createSummarySR(List<IEegInstance> insts) throws Exception {
    log("DEBUG: creating summary SR from " + srcSRs.size() + " source SRs");
    // Returns before insts is read, so an empty instance list is accepted when there are no
    // sources; otherwise insts must be non-empty.
    if (srcSRs.size() == 0)
      return null;
    List<List<DicomObject>> dcmTree = DcmConstr.asDcmTree(insts);
    DicomObject styDcm = insts.get(0).getSeries().getStudy().getDicomObject();

    String title = Codes.VA.ICTSummaryReport.F;
    Coding t = fac.getCoding(title);
    String descr = "ICT Summary Report.";
    // The header takes its study data from the first instance's study and is marked "COMPLETE" and
    // "VERIFIED".
    DicomObject dstSr = DcmConstrSR.createDefaultHeader(styDcm, dcmTree, descr,
        "COMPLETE", "VERIFIED", DcmValue.getAcquisitionDateTime(styDcm));

    Root dstRoot = new Root(dstSr, true);
    dstRoot.setConceptName(t);
    // Sorting ascending puts the newest report last, which both getCurrentSr and getBaselineSr
    // depend on.
    Collections.sort(srcSRs, sorter);

    SR srcSrCurr = getCurrentSr();
    SR srcSrBase = getBaselineSr();

    log("DEBUG: current SR:");
    // The current record is appended first, so it becomes records[0] in debugWriteFiles; a
    // baseline, if any, becomes records[1].
    appendToSummarySr(srcSrCurr, dstRoot);
    if (srcSrBase != null) {
      log("DEBUG: baseline SR:");
      appendToSummarySr(srcSrBase, dstRoot);
    }

    return dstSr;
  }

  /**
   * Returns the latest source SR. After sorting, the latest is stored such that
   * we can access it with 'get(size-1)'.
   */
  public SR getCurrentSr() {
    if (srcSRs.size() == 0)
      return null;
    // Before createSummarySR has sorted the list, this is simply the last report added.
    return new SR(srcSRs.get(srcSRs.size() - 1));
  }

  /**
   * Returns the most recent SR before the current one that has no drugs given.
   * If every earlier SR has drugs given, the most recent earlier SR is taken.
   */
  private SR getBaselineSr() {
    SR srWithDrugs = null;
    // Scans from the second-to-last report backward. Example with sorted [A, B, C, D], where B and
    // C have drugs and A has none: C is remembered, B is skipped, and A is returned; if A also had
    // drugs, C would be returned.
    for (int i = srcSRs.size() - 2; i >= 0; i--) {
      SR srcSr = new SR(srcSRs.get(i));
      if (!hasDrugsGiven(srcSr))
        return srcSr;
      if (srWithDrugs == null)
        srWithDrugs = srcSr;
    }
    return srWithDrugs;
  }

  /**
   * Counts as given only when Drugs holds a DrugsGiven container with at least one Drug child.
   */
  private boolean hasDrugsGiven(SR sr) {
    Root srcRoot = sr.root;
    Container srcDrugs = (Container) srcRoot.getChild(Codes.VA.Drugs);
    Container srcDrugsGiven = null;
    if (srcDrugs != null)
      srcDrugsGiven = (Container) srcDrugs.getChild(Codes.VA.DrugsGiven);

    if (srcDrugsGiven == null)
      return false;

    Node[] drugNodes = srcDrugsGiven.getChilds(Codes.VA.Drug);
    if (drugNodes == null || drugNodes.length <= 0)
      return false;

    return true;
  }

  /**
   * @param srcSr
   * @param dstRoot
   * @throws Exception
   */
  private void appendToSummarySr(SR srcSr, Root dstRoot) throws Exception {

    Root srcRoot = srcSr.root;

    // A missing acquisition date or time gives epoch 0.
    Date srcAcqDateTime = new Date(getEegDate(srcSr.dcm));

    Container srcMarkers = (Container) srcRoot
        .getChild(Codes.DCM.CADProcessingAndFindingsSummary);

    // Without a findings summary or a seizures container, this report adds no record at all.
    if (srcMarkers == null)
      return;

    Container srcSeizures = (Container) srcMarkers.getChild(Codes.VA.Seizures);
    if (srcSeizures == null)
      return;
    Node[] srcSeizureNodes = srcSeizures.getChilds(Codes.VA.Seizure);

    Waveform srcAcqInfo = (Waveform) srcRoot
        .getChild(Codes.DCM.WaveformAcquired);
    if (srcAcqInfo == null) {
      log("WARNING: no waveform acquisition info in SR");
      return;
    }
    Num srcDuration = (Num) srcAcqInfo.getChild(Codes.DCM.AcquisitionDuration);
    /*
     * The seizure rate is based on the whole acquisition duration.
     */
    double srcDurationSecs = toSeconds(srcDuration);
    // Example: 3 seizures over 5400 s is 1.5 h, giving 2.0 per hour. A zero duration gives
    // Infinity, or NaN when there are no seizures.
    double srcSeizuresPerHour = srcSeizureNodes.length
        / (srcDurationSecs / 3600.0);

    Container srcDrugs = (Container) srcRoot.getChild(Codes.VA.Drugs);
    Container srcDrugsGiven = null;
    if (srcDrugs != null)
      srcDrugsGiven = (Container) srcDrugs.getChild(Codes.VA.DrugsGiven);
    log("DEBUG: acqDateTime   : " + srcAcqDateTime);
    log("DEBUG: duration      : " + srcDuration.getValue() + " "
        + srcDuration.getUnitAbbr());
    log("DEBUG: drugsGiven    : "
        + (srcDrugsGiven == null ? 0 : srcDrugsGiven.getChilds(Codes.VA.Drug).length));
    log("DEBUG: seizures      : " + srcSeizureNodes.length);
    log("DEBUG: seizures/hour : " + srcSeizuresPerHour);

    Container dstSummaryRecord = new Container(dstRoot);
    addChild(dstRoot, dstSummaryRecord, Codes.VA.ICTSummaryRecord.F);

    DateTime dstAcqDateTime = new DateTime(dstRoot);
    dstAcqDateTime.setDate(srcAcqDateTime);

    addChildWithRelHasAcqContext(dstSummaryRecord, dstAcqDateTime,
        Codes.DCM.AcquisitionDate.F);

    // The source's duration node is passed directly rather than rebuilt.
    addChildWithRelHasAcqContext(dstSummaryRecord, srcDuration,
        Codes.DCM.AcquisitionDuration.F);

    Num dstSeizuresPerHour = new Num(dstRoot);
    dstSeizuresPerHour.setValue(srcSeizuresPerHour);

    addChildWithRelHasAcqContext(dstSummaryRecord, dstSeizuresPerHour,
        Codes.VA.SeizuresPerHour.F);

    Container dstSeizures = new Container(dstRoot);
    addChild(dstSummaryRecord, dstSeizures, Codes.VA.Seizures.F);

    // Seizures with a Deleted child are left out here, while the rate above counts every seizure
    // node.
    for (int i = 0; i < srcSeizureNodes.length; i++) {
      Node srcSeizure = srcSeizureNodes[i];
      Code deletedNode = (Code) srcSeizure.getChild(Codes.VA.Deleted);
      if (deletedNode == null)
        addChild(dstSeizures, srcSeizure, Codes.VA.Seizure.F);
    }

    // Attached whenever present, even if it holds no Drug children.
    if (srcDrugsGiven != null)
      addChild(dstSummaryRecord, srcDrugsGiven, Codes.VA.DrugsGiven.F);

  }

  private static final void addChild(Node parent, Node child,
      String conceptName) {
    addChild(parent, child, fac.getCoding(conceptName));
  }

  /**
   * The child is attached first and then given the CONTAINS relationship and its concept name.
   */
  private static final void addChild(Node parent, Node child, Coding conceptName) {
    parent.addChild(child);
    child.setRelationshipType("CONTAINS");
    child.setConceptName(conceptName);
  }

  private static final void addChildWithRelHasAcqContext(Node parent,
      Node child, String conceptName) {
    addChildWithRelHasAcqContext(parent, child, fac.getCoding(conceptName));
  }

  private static final void addChildWithRelHasAcqContext(Node parent,
      Node child, Coding conceptName) {
    parent.addChild(child);
    child.setRelationshipType("HAS ACQ CONTEXT");
    child.setConceptName(conceptName);
  }

  protected void log(Object o) {
    System.out.println(this.getClass().getSimpleName() + ": " + o);
  }

  /**
   * Orders by SR date ascending; reports lacking a date count as 0 and sort first.
   */
  private static final Comparator<DicomObject> sorter = new Comparator<DicomObject>() {
    @Override
    public int compare(DicomObject o1, DicomObject o2) {
      return Long.compare(getSrDate(o1), getSrDate(o2));
    }
  };

  /**
   * Reads DICOM Content Date (0008,0023) and Content Time (0008,0033).
   */
  private static final long getSrDate(DicomObject dcm) {
    Date date = null;
    if (date == null)
      date = dcm.getDate(0x0008_0023, 0x0008_0033);
    return date == null ? 0 : date.getTime();
  }

  /**
   * Reads DICOM Acquisition Date (0008,0022) and Acquisition Time (0008,0032).
   */
  private static final long getEegDate(DicomObject dcm) {
    Date date = null;
    if (date == null)
      date = dcm.getDate(0x0008_0022, 0x0008_0032);
    return date == null ? 0 : date.getTime();
  }

  /**
   * Handles UCUM milliseconds, seconds, minutes and hours, e.g. 90 minutes gives 5400 s; any other
   * unit throws.
   */
  private static final double toSeconds(Num duration) throws Exception {
    String unit = duration.getUnitSchemeAndCode();
    if (unit.equals(Codes.UCUM.Millisecond.F))
      return duration.getValue() / 1000.0;
    if (unit.equals(Codes.UCUM.Second.F))
      return duration.getValue();
    if (unit.equals(Codes.UCUM.Minute.F))
      return duration.getValue() * 60.0;
    if (unit.equals(Codes.UCUM.Hour.F))
      return duration.getValue() * 3600.0;
    throw new Exception("unhandled time unit: " + unit);
  }

  /**
   * Expects at least one summary record, with the current record first. A drugs-given container
   * without Drug children counts as no drugs, so a current record with drugs and a baseline
   * without them yields ICT_SUMMARYSR_CURR_WITH_DRUGS_BASE_WITHOUT_DRUGS.
   */
  public static final void debugWriteFiles(DicomObject summarySr) {
    Root root = new Root(summarySr);
    Node[] records = root.getChilds(Codes.VA.ICTSummaryRecord);
    Container recordCurr = (Container) records[0];
    Container recordBase = records.length < 2 ? null : (Container) records[1];
    Container drugsGivenCurr = (Container) recordCurr
        .getChild(Codes.VA.DrugsGiven);
    Container drugsGivenBase = recordBase == null ? null
        : (Container) recordBase.getChild(Codes.VA.DrugsGiven);
    if (drugsGivenCurr != null
        && drugsGivenCurr.getChilds(Codes.VA.Drug).length == 0)
      drugsGivenCurr = null;
    if (drugsGivenBase != null
        && drugsGivenBase.getChilds(Codes.VA.Drug).length == 0)
      drugsGivenBase = null;

    String fn = "ICT_SUMMARYSR_";
    fn += "CURR_" + (drugsGivenCurr == null ? "WITHOUT_DRUGS" : "WITH_DRUGS");
    fn += "_";
    if (recordBase == null)
      fn += "NOBASE";
    else
      fn += "BASE_"
          + (drugsGivenBase == null ? "WITHOUT_DRUGS" : "WITH_DRUGS");

    String dir = "C:\\tmp\\";

    // Each file is tried separately, and failures are only printed.
    try {
      File f = new File(dir, fn + ".dcm");
      System.out.println(Ict4EpilepsySummarySrGen.class.getSimpleName()
          + ": DEBUG: writing summary SR: " + f);
      DicomOutputStream dout = new DicomOutputStream(f);
      dout.writeDicomFile(summarySr);
      dout.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      File f = new File(dir, fn + ".json");
      System.out.println(Ict4EpilepsySummarySrGen.class.getSimpleName()
          + ": DEBUG: writing summary SR: " + f);
      JSONObject json = DcmUtils.toJSON(summarySr);
      // getBytes encodes the JSON text in the platform default charset.
      Files.write(f.toPath(), json.toString().getBytes());
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Pairs a report with its tree, which is parsed once in the constructor.
   */
  public static class SR {
    public DicomObject dcm;
    public Root root;

    public SR(DicomObject dcm) {
      this.dcm = dcm;
      this.root = new Root(dcm);
    }
  }

}
