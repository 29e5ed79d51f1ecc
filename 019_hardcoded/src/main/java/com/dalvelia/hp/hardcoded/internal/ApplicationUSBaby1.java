/*
 * Builds a new hanging-protocol DicomObject with dcm4che2 on each getHP call and returns it. The
 * class holds no fields, so callers never share an object. The top level holds identifying
 * strings, a two-entry sequence at 7471116, an empty sequence at 7471136, five items under
 * 7471616, and one item under 7471636 whose values refer back to three of those items.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ApplicationUSBaby1 implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
        DicomObject hp = new BasicDicomObject();
        // The suffix 1070 sets this provider apart from the others here, which use 1071, 1090,
        // 1320 and 1600 under the same prefix. Reusing a suffix would give two providers the same
        // value.
        hp.putString(524312, VR.UI, "1.3.6.1.4.1.40771.1070");
        hp.putString(7471106, VR.SH, "Baby 3D");
        hp.putString(7471108, VR.LO, "3D baby ultrasound");
        hp.putString(7471110, VR.CS, "MANUFACTURER");
        // putSequence adds an empty sequence to hp and returns it. Items appear only when
        // addDicomObject is called on the returned element, and they keep the order of those
        // calls.
        DicomElement defSeq = hp.putSequence(7471116);
        DicomObject defEntry = defSeq.addDicomObject(new BasicDicomObject());
        defEntry.putString(524384, VR.CS, "US");
        DicomElement ppcSeq = defEntry.putSequence(528434);
        // Item order inside this sequence is kept. The "VOLUME" item comes first and the "3D Baby
        // US" item second, each tagged with the same "DALVELIA" designator.
        DicomObject ppcPriv = ppcSeq.addDicomObject(new BasicDicomObject());
        ppcPriv.putString(524544, VR.SH, "VOLUME");
        ppcPriv.putString(524548, VR.LO, "Volumetric");
        ppcPriv.putString(524546, VR.SH, "DALVELIA");
        DicomObject ppcType = ppcSeq.addDicomObject(new BasicDicomObject());
        ppcType.putString(524544, VR.SH, "3D Baby US");
        ppcType.putString(524548, VR.LO, "Type");
        ppcType.putString(524546, VR.SH, "DALVELIA");
        DicomObject defEntry2 = defSeq.addDicomObject(new BasicDicomObject());
        // A backslash separates DICOM string values, so this entry holds the two values OT and
        // SEG, while the first entry holds US alone. Java needs the doubled backslash to produce a
        // single one.
        defEntry2.putString(524384, VR.CS, "OT\\SEG");
        // The sequence is written with no items, so the tag is present but empty rather than
        // absent.
        hp.putSequence(7471136);
        DicomElement dss = hp.putSequence(7471616);
        // The five items of dss follow one pattern. Each has a running number at 7471618 (1 to 5),
        // a value at 7471620 (1 here, 2 in the rest), 1 at 7471154, "NO" at 7472916, and one
        // nested item holding four doubles and "PROCESSED".
        DicomObject ds = dss.addDicomObject(new BasicDicomObject());
        ds.putInt(7471618, VR.US, 1);
        ds.putInt(7471620, VR.US, 1);
        ds.putInt(7471154, VR.US, 1);
        ds.putString(7472916, VR.CS, "NO");
        DicomElement ibxs = ds.putSequence(7471872);
        DicomObject ibx = ibxs.addDicomObject(new BasicDicomObject());
        ibx.putInt(7471874, VR.US, 1);
        ibx.putDoubles(7471368, VR.FD, new double[]{0,0,1,1});
        ibx.putString(7471876, VR.CS, "PROCESSED");
        ds.putString(7472400, VR.CS, "3D_RENDERING");
        ds.putString(7472898, VR.CS, "US3DBaby");
        ds.putStrings(7472896, VR.CS, new String[]{"L","F"});
        ds.putString(7472416, VR.CS, "VOLUME");
        
        DicomObject dsAxial = dss.addDicomObject(new BasicDicomObject());
        dsAxial.putInt(7471618, VR.US, 2);
        dsAxial.putInt(7471620, VR.US, 2);
        dsAxial.putInt(7471154, VR.US, 1);
        dsAxial.putString(7472916, VR.CS, "NO");
        DicomElement ibxsAxial = dsAxial.putSequence(7471872);
        DicomObject ibxAxial = ibxsAxial.addDicomObject(new BasicDicomObject());
        ibxAxial.putInt(7471874, VR.US, 1);
        // This array and those of dsSaggital, dsCoronal and dsDVR cover each pairing of the halves
        // 0–0.5 and 0.5–1 exactly once. ds spans 0 to 1 on both.
        ibxAxial.putDoubles(7471368, VR.FD, new double[]{0,0,0.5,0.5});
        ibxAxial.putString(7471876, VR.CS, "PROCESSED");
        // Only the "3D_RENDERING" items, ds and dsDVR, carry 7472898 and 7472416. Code reading
        // those tags must allow for their absence on the "MPR" items.
        dsAxial.putString(7472400, VR.CS, "MPR");
        dsAxial.putStrings(7472896, VR.CS, new String[]{"L","P"});

        DicomObject dsSaggital = dss.addDicomObject(new BasicDicomObject());
        dsSaggital.putInt(7471618, VR.US, 3);
        dsSaggital.putInt(7471620, VR.US, 2);
        dsSaggital.putInt(7471154, VR.US, 1);
        dsSaggital.putString(7472916, VR.CS, "NO");
        DicomElement ibxsSaggital = dsSaggital.putSequence(7471872);
        DicomObject ibxSaggital = ibxsSaggital.addDicomObject(new BasicDicomObject());
        ibxSaggital.putInt(7471874, VR.US, 1);
        ibxSaggital.putDoubles(7471368, VR.FD, new double[]{0.5,0,1,0.5});
        ibxSaggital.putString(7471876, VR.CS, "PROCESSED");
        dsSaggital.putString(7472400, VR.CS, "MPR");
        dsSaggital.putStrings(7472896, VR.CS, new String[]{"P","F"});

        DicomObject dsCoronal = dss.addDicomObject(new BasicDicomObject());
        dsCoronal.putInt(7471618, VR.US, 4);
        dsCoronal.putInt(7471620, VR.US, 2);
        dsCoronal.putInt(7471154, VR.US, 1);
        dsCoronal.putString(7472916, VR.CS, "NO");
        DicomElement ibxsCoronal = dsCoronal.putSequence(7471872);
        DicomObject ibxCoronal = ibxsCoronal.addDicomObject(new BasicDicomObject());
        ibxCoronal.putInt(7471874, VR.US, 1);
        ibxCoronal.putDoubles(7471368, VR.FD, new double[]{0,0.5,0.5,1});
        ibxCoronal.putString(7471876, VR.CS, "PROCESSED");
        dsCoronal.putString(7472400, VR.CS, "MPR");
        dsCoronal.putStrings(7472896, VR.CS, new String[]{"L","F"});

        DicomObject dsDVR = dss.addDicomObject(new BasicDicomObject());
        dsDVR.putInt(7471618, VR.US, 5);
        dsDVR.putInt(7471620, VR.US, 2);
        dsDVR.putInt(7471154, VR.US, 1);
        dsDVR.putString(7472916, VR.CS, "NO");
        DicomElement ibxsDVR = dsDVR.putSequence(7471872);
        DicomObject ibxDVR = ibxsDVR.addDicomObject(new BasicDicomObject());
        ibxDVR.putInt(7471874, VR.US, 1);
        ibxDVR.putDoubles(7471368, VR.FD, new double[]{0.5,0.5,1,1});
        ibxDVR.putString(7471876, VR.CS, "PROCESSED");
        dsDVR.putString(7472400, VR.CS, "3D_RENDERING");
        dsDVR.putString(7472898, VR.CS, "US3DBaby");
        dsDVR.putStrings(7472896, VR.CS, new String[]{"L","F"});
        dsDVR.putString(7472416, VR.CS, "VOLUME");

        DicomElement navi = hp.putSequence(7471636);
    	DicomObject n = navi.addDicomObject(new BasicDicomObject());
    	// The values 2, 3 and 4 match the running numbers written at 7471618 for dsAxial,
    	// dsSaggital and dsCoronal. Renumbering those items means changing this array too.
    	n.putInts(7471640, VR.US, new int[]{2,3,4});

    	hp.putString(7471120, VR.LO, "Patientservice");
		return hp;
	}

}
