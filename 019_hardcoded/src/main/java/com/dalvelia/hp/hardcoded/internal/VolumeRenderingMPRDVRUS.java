/*
 * Builds a DICOM Hanging Protocol for 3D ultrasound volumes with four display sets in one
 * presentation group: three multiplanar reformats and one volume rendering. Each call to getHP
 * creates a new object, so nothing is shared between calls. It adds the identity attributes, then
 * a definition that matches ultrasound data with a volumetric procedure code, then the display
 * sets with one image box each. Last, it groups the three reformats for synchronized scrolling and
 * navigation.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

/**
 * Hardcoded hanging protocol with three MPR views and a volume rendering for 3D ultrasound.
 */
public class VolumeRenderingMPRDVRUS implements IHangingProtocolProvider {

  @Override
  public DicomObject getHP() {
    DicomObject hp = new BasicDicomObject();
    // This is the SOP Instance UID; the next three strings are the protocol name, description and
    // level.
    hp.putString(0x80018, VR.UI, "1.3.6.1.4.1.40771.1022");
    hp.putString(0x720002, VR.SH, "MPR/DVR");
    hp.putString(0x720004, VR.LO, "3D ultrasound");
    hp.putString(0x720006, VR.CS, "MANUFACTURER");

    // The single definition item states which studies the protocol applies to: Modality US, plus a
    // procedure code whose value, meaning and coding scheme sit in the nested item.
    DicomElement defSeq = hp.putSequence(0x72000C);
    DicomObject defEntry = defSeq.addDicomObject(new BasicDicomObject());
    defEntry.putString(0x80060, VR.CS, "US");
    DicomElement ppcSeq = defEntry.putSequence(0x81032);
    DicomObject ppcPriv = ppcSeq.addDicomObject(new BasicDicomObject());
    ppcPriv.putString(0x80100, VR.SH, "VOLUME");
    ppcPriv.putString(0x80104, VR.LO, "Volumetric");
    ppcPriv.putString(0x80102, VR.SH, "DALVELIA");

    hp.putSequence(0x720020);
    // Display sets are numbered 1 to 4 in the order they are added, and the scrolling and
    // navigation sequences below refer to these numbers, so renumbering a set here must be matched
    // there.
    DicomElement dss = hp.putSequence(0x720200);

    DicomObject dsAxial = dss.addDicomObject(new BasicDicomObject());
    // These are the display set number, presentation group 1 (which all four sets share, so they
    // appear together) and image set number 1.
    dsAxial.putInt(0x720202, VR.US, 1);
    dsAxial.putInt(0x720204, VR.US, 1);
    dsAxial.putInt(0x720032, VR.US, 1);
    DicomElement ibxsAxial = dsAxial.putSequence(0x720300);
    DicomObject ibxAxial = ibxsAxial.addDicomObject(new BasicDicomObject());
    ibxAxial.putInt(0x720302, VR.US, 1);
    // The spatial position holds two corners as screen fractions, x1, y1, x2, y2; here both axes
    // span 0 to 0.5, a quarter of the screen, and the four sets use the four quarters.
    ibxAxial.putDoubles(0x720108, VR.FD, new double[] {0.0, 0.0, 0.5, 0.5});
    ibxAxial.putString(0x720304, VR.CS, "PROCESSED");
    dsAxial.putString(0x720510, VR.CS, "MPR");
    // Orientation gives the row direction and then the column direction: rows toward patient left
    // and columns toward posterior, which is the axial plane.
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
    // Rows run toward posterior and columns toward the feet, which is the sagittal plane.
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

    DicomObject dsDVR = dss.addDicomObject(new BasicDicomObject());
    dsDVR.putInt(0x720202, VR.US, 4);
    dsDVR.putInt(0x720204, VR.US, 1);
    dsDVR.putInt(0x720032, VR.US, 1);
    DicomElement ibxsDVR = dsDVR.putSequence(0x720300);
    DicomObject ibxDVR = ibxsDVR.addDicomObject(new BasicDicomObject());
    ibxDVR.putInt(0x720302, VR.US, 1);
    ibxDVR.putDoubles(0x720108, VR.FD, new double[] {0.5, 0.5, 1.0, 1.0});
    ibxDVR.putString(0x720304, VR.CS, "PROCESSED");
    // Unlike the reformats, this set is a 3D rendering, with an ultrasound VOI type and a volume
    // rendering type.
    dsDVR.putString(0x720510, VR.CS, "3D_RENDERING");
    dsDVR.putString(0x720702, VR.CS, "US");
    dsDVR.putStrings(0x720700, VR.CS, new String[] { "L", "F" });
    dsDVR.putString(0x720520, VR.CS, "VOLUME");

    DicomElement scs = hp.putSequence(0x720210);
    DicomObject scs1 = scs.addDicomObject(new BasicDicomObject());
    // Only sets 1 to 3 scroll together; set 4, the rendering, is left out of this group and out of
    // the navigation references below.
    scs1.putInts(0x720212, VR.US, new int[] { 1, 2, 3 });

    DicomElement navi = hp.putSequence(0x720214);
    DicomObject n = navi.addDicomObject(new BasicDicomObject());
    n.putInts(0x720218, VR.US, new int[] { 1, 2, 3 });

    hp.putString(0x720010, VR.LO, "Patientservice");
    return hp;
  }

}
