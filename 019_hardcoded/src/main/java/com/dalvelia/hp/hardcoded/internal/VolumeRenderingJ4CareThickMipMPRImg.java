/*
 * Returns a newly built dcm4che DicomObject on every call, using only literals and no shared
 * state. The defining sequence holds one item with a nested three-string sequence and no "CT"
 * value. Three "MPR" sets carry a 10.0 value and the pair "VOLUME","MIP", and a fourth "TILED" set
 * carries a sort item. Apart from the UID, the short name, and 10.0 in place of 5.0, it puts the
 * same elements with the same values as VolumeRenderingJ4CareThickMPRImg.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class VolumeRenderingJ4CareThickMipMPRImg implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		hp.putString(524312, VR.UI,
				  "1.3.6.1.4.1.40771.1212");
		hp.putString(7471106, VR.SH, "Thick MPR/IMG");
		hp.putString(7471108, VR.LO, "Display of thick MIP sectional views and original images");
		hp.putString(7471110, VR.CS, "MANUFACTURER");
		DicomElement defSeq = hp.putSequence(7471116);
		final DicomObject defEntry = defSeq.addDicomObject(new BasicDicomObject());
		DicomElement ppcSeq = defEntry.putSequence(528434);
		final DicomObject ppcPriv = ppcSeq.addDicomObject(new BasicDicomObject());
		ppcPriv.putString(524544, VR.SH, "VOLUME");
		ppcPriv.putString(524548, VR.LO, "Volumetric");
		ppcPriv.putString(524546, VR.SH, "DALVELIA");
		// This adds a sequence that stays empty, since the returned element is not kept and gets
		// no items.
		hp.putSequence(7471136);

		// Display Sets
		final DicomElement dss = hp.putSequence(7471616);
		// Sets are added in the order 1, 2, 3, 4 at 7471618, so each number equals the set's
		// position in the parent sequence.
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
		// The value 10.0 is put in each of the three MPR sets. The matching provider with the same
		// description uses 5.0.
		dsAxial.putDouble(7472402, VR.FD, 10.0d);
		dsAxial.putStrings(7472416, VR.CS, new String[] {"VOLUME","MIP"});
		// A two-value element. The pair changes per set: {"L","P"} here, {"P","F"} next, and
		// {"L","F"} for the third.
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
		dsSaggital.putDouble(7472402, VR.FD, 10.0d);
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
		dsCoronal.putDouble(7472402, VR.FD, 10.0d);
		dsCoronal.putStrings(7472416, VR.CS, new String[] {"VOLUME","MIP"});
		dsCoronal.putStrings(7472896, VR.CS, new String[] {"L", "F"});
		// The last set is held in ds, not a per-view name. It uses "TILED" with 1 and 1 at 7471878
		// and 7471880 and puts no string at 7472400.
		final DicomObject ds = dss.addDicomObject(new BasicDicomObject());
		ds.putInt(7471618, VR.US, 4);
		ds.putInt(7471620, VR.US, 1);
		ds.putInt(7471154, VR.US, 1);
		DicomElement ibxs = ds.putSequence(7471872);
		DicomObject ibx = ibxs.addDicomObject(new BasicDicomObject());
		ibx.putInt(7471874, VR.US, 1);
		ibx.putDoubles(7471368, VR.FD, new double[] {0.5d, 0.5d, 1.0d, 1.0d});
		ibx.putString(7471876, VR.CS, "TILED");
		ibx.putInt(7471878, VR.US, 1);
		ibx.putInt(7471880, VR.US, 1);
		// The single sort item is the only sort sequence in this object.
		final DicomElement sorts = ds.putSequence(7472640);
		final DicomObject sort = sorts.addDicomObject(new BasicDicomObject());
		sort.putString(7472642, VR.CS, "ALONG_AXIS");
		sort.putString(7472644, VR.CS, "INCREASING");

		DicomElement navi = hp.putSequence(7471636);
		DicomObject  n = navi.addDicomObject(new BasicDicomObject());
		// The values 1, 2, 3 equal the first three set numbers and leave out the fourth.
		n.putInts(7471640, VR.US, new int[] {1,2,3});
		// No other put here shares this tag, so putting it at the end has no effect on the other
		// elements.
		hp.putString(7471120, VR.LO, "J4Care");
		return hp;
	}

}
