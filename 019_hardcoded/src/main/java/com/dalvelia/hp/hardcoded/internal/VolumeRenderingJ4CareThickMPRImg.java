/*
 * Assembles a new dcm4che DicomObject from literals on every call, with no fields or shared state,
 * so the caller owns the result. Top-level strings and a one-item defining sequence come first,
 * then an empty sequence, four display sets and a closing one-item sequence. Three sets are "MPR"
 * with a 5.0 value and the pair "VOLUME","MIP". The fourth is "TILED" and has a one-item sort
 * sequence instead of rendering settings. It differs from VolumeRenderingJ4CareThickMipMPRImg only
 * in the UID, the short name, and 5.0 where that one has 10.0.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class VolumeRenderingJ4CareThickMPRImg implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		hp.putString(524312, VR.UI,
				  "1.3.6.1.4.1.40771.1210");
		hp.putString(7471106, VR.SH, "Thick Mip MPR/IMG");
		hp.putString(7471108, VR.LO, "Display of thick MIP sectional views and original images");
		hp.putString(7471110, VR.CS, "MANUFACTURER");
		DicomElement defSeq = hp.putSequence(7471116);
		final DicomObject defEntry = defSeq.addDicomObject(new BasicDicomObject());
		// No "CT" value is put into this item, unlike the two DVR providers, so it carries only
		// the nested three-string sequence.
		DicomElement ppcSeq = defEntry.putSequence(528434);
		final DicomObject ppcPriv = ppcSeq.addDicomObject(new BasicDicomObject());
		ppcPriv.putString(524544, VR.SH, "VOLUME");
		ppcPriv.putString(524548, VR.LO, "Volumetric");
		ppcPriv.putString(524546, VR.SH, "DALVELIA");
		// The element is present but empty, because no item is ever added to the returned
		// sequence.
		hp.putSequence(7471136);

		// Display Sets
		final DicomElement dss = hp.putSequence(7471616);
		// Each set's number at 7471618 equals its position in the sequence: 1 here, then 2, 3, 4.
		// The closing list holds 1 to 3.
		final DicomObject dsAxial = dss.addDicomObject(new BasicDicomObject());
		dsAxial.putInt(7471618, VR.US, 1);
		dsAxial.putInt(7471620, VR.US, 1);
		dsAxial.putInt(7471154, VR.US, 1);
		DicomElement ibxsAxial = dsAxial.putSequence(7471872);
		DicomObject ibxAxial = ibxsAxial.addDicomObject(new BasicDicomObject());
		ibxAxial.putInt(7471874, VR.US, 1);
		ibxAxial.putDoubles(7471368, VR.FD, new double[] {0.0d, 0.0d, 0.5d, 0.5d});
		ibxAxial.putString(7471876, VR.CS, "PROCESSED");
		dsAxial.putString(7472400, VR.CS, "MPR");
		// The value 5.0 is repeated in all three MPR sets, so changing it means editing three
		// places.
		dsAxial.putDouble(7472402, VR.FD, 5.0d);
		dsAxial.putStrings(7472416, VR.CS, new String[] {"VOLUME","MIP"});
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
		dsSaggital.putDouble(7472402, VR.FD, 5.0d);
		dsSaggital.putStrings(7472416, VR.CS, new String[] {"VOLUME","MIP"});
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
		dsCoronal.putDouble(7472402, VR.FD, 5.0d);
		dsCoronal.putStrings(7472416, VR.CS, new String[] {"VOLUME","MIP"});
		dsCoronal.putStrings(7472896, VR.CS, new String[] {"L", "F"});
		// The fourth set keeps the same four-double values as the fourth set elsewhere. It then
		// sets "TILED" with 1 and 1 at 7471878 and 7471880, and has no string at 7472400 and no
		// orientation pair.
		final DicomObject dsDVR = dss.addDicomObject(new BasicDicomObject());
		dsDVR.putInt(7471618, VR.US, 4);
		dsDVR.putInt(7471620, VR.US, 1);
		dsDVR.putInt(7471154, VR.US, 1);
		DicomElement ibxsDVR = dsDVR.putSequence(7471872);
		DicomObject ibxDVR = ibxsDVR.addDicomObject(new BasicDicomObject());
		ibxDVR.putInt(7471874, VR.US, 1);
		ibxDVR.putDoubles(7471368, VR.FD, new double[] {0.5d, 0.5d, 1.0d, 1.0d});
		ibxDVR.putString(7471876, VR.CS, "TILED");
		ibxDVR.putInt(7471878, VR.US, 1);
		ibxDVR.putInt(7471880, VR.US, 1);
		// Only this set has a sort sequence, and it holds a single item with two codes.
		final DicomElement sorts = dsDVR.putSequence(7472640);
		final DicomObject sort = sorts.addDicomObject(new BasicDicomObject());
		sort.putString(7472642, VR.CS, "ALONG_AXIS");
		sort.putString(7472644, VR.CS, "INCREASING");

		DicomElement navi = hp.putSequence(7471636);
		DicomObject  n = navi.addDicomObject(new BasicDicomObject());
		// The values 1, 2, 3 match the first three set numbers; 4 is not listed.
		n.putInts(7471640, VR.US, new int[] {1,2,3});
		// This is put last, but no other put here uses this tag, so the order affects nothing
		// else.
		hp.putString(7471120, VR.LO, "J4Care");
		return hp;
	}

}
