/*
 * Builds and returns a fresh dcm4che DicomObject on each call, from literals only and with no
 * stored state. The defining item carries "CT" and the nested three-string item. Three "MPR" sets
 * carry only a four-double item, "PROCESSED" and an orientation pair. A fourth "3D_RENDERING" set
 * names "Default.DVR" and one "VOLUME" string. Compared with VolumeRenderingJ4CareThickMPRDVRCT,
 * the MPR sets lack the 7472402 value and the "VOLUME","MIP" pair, and an extra one-item sequence
 * at 7471632 comes before the final one.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class VolumeRenderingMPRDVRCT implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		hp.putString(524312, VR.UI,
				  "1.3.6.1.4.1.40771.1020");
		hp.putString(7471106, VR.SH, "MPR/DVR");
		hp.putString(7471108, VR.LO, "Interactive volume rendering and sectional views");
		hp.putString(7471110, VR.CS, "MANUFACTURER");
		DicomElement defSeq = hp.putSequence(7471116);
		final DicomObject defEntry = defSeq.addDicomObject(new BasicDicomObject());
		// The "CT" value sits in the same single defining item as the nested sequence below.
		defEntry.putString(524384, VR.CS, "CT");
		DicomElement ppcSeq = defEntry.putSequence(528434);
		final DicomObject ppcPriv = ppcSeq.addDicomObject(new BasicDicomObject());
		ppcPriv.putString(524544, VR.SH, "VOLUME");
		ppcPriv.putString(524548, VR.LO, "Volumetric");
		ppcPriv.putString(524546, VR.SH, "DALVELIA");
		// Creates an empty sequence: the element exists but no item is ever added.
		hp.putSequence(7471136);

		// Display Sets
		final DicomElement dss = hp.putSequence(7471616);
		// Set numbers 1 to 4 at 7471618 equal the sets' positions. Both lists near the end hold 1,
		// 2, 3.
		final DicomObject dsAxial = dss.addDicomObject(new BasicDicomObject());
		dsAxial.putInt(7471618, VR.US, 1);
		dsAxial.putInt(7471620, VR.US, 1);
		dsAxial.putInt(7471154, VR.US, 1);
		DicomElement ibxsAxial = dsAxial.putSequence(7471872);
		DicomObject ibxAxial = ibxsAxial.addDicomObject(new BasicDicomObject());
		ibxAxial.putInt(7471874, VR.US, 1);
		ibxAxial.putDoubles(7471368, VR.FD, new double[] {0.0d, 0.0d, 0.5d, 0.5d});
		ibxAxial.putString(7471876, VR.CS, "PROCESSED");
		// This MPR set has no 7472402 value and no 7472416 strings. Only its orientation pair
		// follows.
		dsAxial.putString(7472400, VR.CS, "MPR");
		dsAxial.putStrings(7472896, VR.CS, new String[] {"L", "P"});
		final DicomObject dsSaggital = dss.addDicomObject(new BasicDicomObject());
		dsSaggital.putInt(7471618, VR.US, 2);
		dsSaggital.putInt(7471620, VR.US, 1);
		dsSaggital.putInt(7471154, VR.US, 1);
		DicomElement ibxsSaggital = dsSaggital.putSequence(7471872);
		DicomObject ibxSaggital = ibxsSaggital.addDicomObject(new BasicDicomObject());
		ibxSaggital.putInt(7471874, VR.US, 1);
		ibxSaggital.putDoubles(7471368, VR.FD, new double[] {0.5d, 0.0d, 1.0d, 0.5d});
		ibxSaggital.putString(7471876, VR.CS, "PROCESSED");
		dsSaggital.putString(7472400, VR.CS, "MPR");
		dsSaggital.putStrings(7472896, VR.CS, new String[] {"P", "F"});
		final DicomObject dsCoronal = dss.addDicomObject(new BasicDicomObject());
		dsCoronal.putInt(7471618, VR.US, 3);
		dsCoronal.putInt(7471620, VR.US, 1);
		dsCoronal.putInt(7471154, VR.US, 1);
		DicomElement ibxsCoronal = dsCoronal.putSequence(7471872);
		DicomObject ibxCoronal = ibxsCoronal.addDicomObject(new BasicDicomObject());
		ibxCoronal.putInt(7471874, VR.US, 1);
		ibxCoronal.putDoubles(7471368, VR.FD, new double[] {0.0d, 0.5d, 0.5d, 1.0d});
		ibxCoronal.putString(7471876, VR.CS, "PROCESSED");
		dsCoronal.putString(7472400, VR.CS, "MPR");
		dsCoronal.putStrings(7472896, VR.CS, new String[] {"L", "F"});
		// Only this set gets the preset string "Default.DVR" and a single-valued 7472416 element.
		final DicomObject dsDVR = dss.addDicomObject(new BasicDicomObject());
		dsDVR.putInt(7471618, VR.US, 4);
		dsDVR.putInt(7471620, VR.US, 1);
		dsDVR.putInt(7471154, VR.US, 1);
		DicomElement ibxsDVR = dsDVR.putSequence(7471872);
		DicomObject ibxDVR = ibxsDVR.addDicomObject(new BasicDicomObject());
		ibxDVR.putInt(7471874, VR.US, 1);
		ibxDVR.putDoubles(7471368, VR.FD, new double[] {0.5d, 0.5d, 1.0d, 1.0d});
		ibxDVR.putString(7471876, VR.CS, "PROCESSED");
		dsDVR.putString(7472400, VR.CS, "3D_RENDERING");
		dsDVR.putString(7472898, VR.CS, "Default.DVR");
		dsDVR.putStrings(7472896, VR.CS, new String[] {"L", "F"});
		dsDVR.putString(7472416, VR.CS, "VOLUME");

		// This sequence appears only in this provider. Its single item holds the same 1, 2, 3 as
		// the sequence after it.
		DicomElement scs = hp.putSequence(7471632);
		DicomObject scs1 = scs.addDicomObject(new BasicDicomObject());
		scs1.putInts(7471634, VR.US, new int[] {1,2,3});

		// One item listing 1, 2, 3, so the fourth set is not included.
		DicomElement navi = hp.putSequence(7471636);
		DicomObject  n = navi.addDicomObject(new BasicDicomObject());
		n.putInts(7471640, VR.US, new int[] {1,2,3});
		// No other put uses this tag, so setting it last leaves every other element unchanged.
		hp.putString(7471120, VR.LO, "Patientservice");
		return hp;
	}

}
