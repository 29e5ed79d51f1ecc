/*
 * Builds a DICOM Hanging Protocol with three multiplanar reformat display sets that are shown
 * together, each in its own quarter of the screen. Each call to getHP creates a new object. It
 * writes the identity attributes and one private attribute, then a definition keyed on a procedure
 * code, then the display sets. Last, it links all three sets for synchronized scrolling and
 * navigation.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

/**
 * Hardcoded hanging protocol with three interactive MPR views.
 */
public class VolumeRenderingMPRDev implements IHangingProtocolProvider {

  @Override
  public DicomObject getHP() {
    DicomObject hp = new BasicDicomObject();
    hp.putString(0x80018, VR.UI, "1.3.6.1.4.1.40771.6001");
    // With reserve set to true, resolveTag finds or reserves a private creator block in group 0095
    // for this creator string. It returns the element tag inside that block, so the value is
    // stored at the block-adjusted tag and not literally at 0x950025.
    hp.putString(
        hp.resolveTag(0x950025, "DALVELIA-HANGING", true), VR.LO, "NOT_MPG");
    hp.putString(0x720002, VR.SH, "MPR");
    hp.putString(0x720004, VR.LO, "Interactive sectional views");
    hp.putString(0x720006, VR.CS, "MANUFACTURER");

    DicomElement defSeq = hp.putSequence(0x72000C);
    // The definition item carries only the procedure code sequence; unlike the ultrasound
    // protocol, no Modality is set here.
    DicomObject defEntry = defSeq.addDicomObject(new BasicDicomObject());
    DicomElement ppcSeq = defEntry.putSequence(0x81032);
    DicomObject ppcPriv = ppcSeq.addDicomObject(new BasicDicomObject());
    ppcPriv.putString(0x80100, VR.SH, "VOLUME");
    ppcPriv.putString(0x80104, VR.LO, "Volumetric");
    ppcPriv.putString(0x80102, VR.SH, "DALVELIA");

    hp.putSequence(0x720020);
    // Sets are numbered 1 to 3 as they are added; the scrolling and navigation sequences below
    // list these numbers.
    DicomElement dss = hp.putSequence(0x720200);

    DicomObject dsAxial = dss.addDicomObject(new BasicDicomObject());
    dsAxial.putInt(0x720202, VR.US, 1);
    dsAxial.putInt(0x720204, VR.US, 1);
    dsAxial.putInt(0x720032, VR.US, 1);
    DicomElement ibxsAxial = dsAxial.putSequence(0x720300);
    DicomObject ibxAxial = ibxsAxial.addDicomObject(new BasicDicomObject());
    ibxAxial.putInt(0x720302, VR.US, 1);
    // Each box spans half the width and half the height; the three boxes cover three quarters, and
    // no box uses the quarter from 0.5, 0.5 to 1, 1.
    ibxAxial.putDoubles(0x720108, VR.FD, new double[] {0.0, 0.0, 0.5, 0.5});
    ibxAxial.putString(0x720304, VR.CS, "PROCESSED");
    dsAxial.putString(0x720510, VR.CS, "MPR");
    dsAxial.putStrings(0x720700, VR.CS, new String[] { "L", "P" });

    DicomObject dsSaggital = dss.addDicomObject(new BasicDicomObject());
    dsSaggital.putInt(0x720202, VR.US, 2);
    dsSaggital.putInt(0x720204, VR.US, 1);
    dsSaggital.putInt(0x720032, VR.US, 1);
    DicomElement ibxsSaggital = dsSaggital.putSequence(0x720300);
    DicomObject ibxSaggital = ibxsSaggital.addDicomObject(new BasicDicomObject());
    ibxSaggital.putInt(0x720302, VR.US, 1);
    ibxSaggital.putDoubles(0x720108, VR.FD, new double[] {0.5, 0.0, 1.0, 0.5});
    ibxSaggital.putString(0x720304, VR.CS, "PROCESSED");
    dsSaggital.putString(0x720510, VR.CS, "MPR");
    // Rows run toward posterior and columns toward the feet, a sagittal view; the coronal set
    // below uses left and feet instead.
    dsSaggital.putStrings(0x720700, VR.CS, new String[] { "P", "F" });

    DicomObject dsCoronal = dss.addDicomObject(new BasicDicomObject());
    dsCoronal.putInt(0x720202, VR.US, 3);
    dsCoronal.putInt(0x720204, VR.US, 1);
    dsCoronal.putInt(0x720032, VR.US, 1);
    DicomElement ibxsCoronal = dsCoronal.putSequence(0x720300);
    DicomObject ibxCoronal = ibxsCoronal.addDicomObject(new BasicDicomObject());
    ibxCoronal.putInt(0x720302, VR.US, 1);
    ibxCoronal.putDoubles(0x720108, VR.FD, new double[] {0.0, 0.5, 0.5, 1.0});
    ibxCoronal.putString(0x720304, VR.CS, "PROCESSED");
    dsCoronal.putString(0x720510, VR.CS, "MPR");
    dsCoronal.putStrings(0x720700, VR.CS, new String[] { "L", "F" });

    DicomElement scs = hp.putSequence(0x720210);
    DicomObject scs1 = scs.addDicomObject(new BasicDicomObject());
    // All three reformats scroll together, and the navigation indicator references the same three
    // sets.
    scs1.putInts(0x720212, VR.US, new int[] { 1, 2, 3 });

    DicomElement navi = hp.putSequence(0x720214);
    DicomObject n = navi.addDicomObject(new BasicDicomObject());
    n.putInts(0x720218, VR.US, new int[] { 1, 2, 3 });

    hp.putString(0x720010, VR.LO, "Development");
    return hp;
  }

}
