/*
 * Builds a dcm4che DicomObject from literals on each call and returns it. getHP reads and keeps no
 * state, so every caller gets a new object it may change freely. The object holds name,
 * description and level strings, a one-item defining sequence carrying "CT" and a nested
 * three-string item, an empty sequence, four display sets and a closing one-item sequence. The
 * first three sets share one shape: "MPR", a 10.0 value and the pair "VOLUME","MIP". The fourth
 * switches to "3D_RENDERING" with the preset "Default.DVR".
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class VolumeRenderingJ4CareThickMPRDVRCT implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		hp.putString(524312, VR.UI,
				  "1.3.6.1.4.1.40771.1206");
		hp.putString(7471106, VR.SH, "Thick MPR/DVR");
		hp.putString(7471108, VR.LO, "Interactive volume rendering and 10mm thick sectional views");
		hp.putString(7471110, VR.CS, "MANUFACTURER");
		// The defining sequence gets exactly one item. Its "CT" value is absent from the two IMG
		// providers in this package, which put only the nested three-string item there.
		DicomElement defSeq = hp.putSequence(7471116);
		final DicomObject defEntry = defSeq.addDicomObject(new BasicDicomObject());
		defEntry.putString(524384, VR.CS, "CT");
		DicomElement ppcSeq = defEntry.putSequence(528434);
		final DicomObject ppcPriv = ppcSeq.addDicomObject(new BasicDicomObject());
		ppcPriv.putString(524544, VR.SH, "VOLUME");
		ppcPriv.putString(524548, VR.LO, "Volumetric");
		ppcPriv.putString(524546, VR.SH, "DALVELIA");
		// The returned sequence is discarded, so this leaves an element that is present but has
		// zero items, not a missing element.
		hp.putSequence(7471136);

		// Display Sets
		final DicomElement dss = hp.putSequence(7471616);
		// Sets are appended in order and numbered 1 to 4 at 7471618, matching their positions.
		// Inserting one midway would put the later numbers out of step with their positions and
		// with the list near the end.
		final DicomObject dsAxial = dss.addDicomObject(new BasicDicomObject());
		dsAxial.putInt(7471618, VR.US, 1);
		dsAxial.putInt(7471620, VR.US, 1);
		dsAxial.putInt(7471154, VR.US, 1);
		DicomElement ibxsAxial = dsAxial.putSequence(7471872);
		DicomObject ibxAxial = ibxsAxial.addDicomObject(new BasicDicomObject());
		ibxAxial.putInt(7471874, VR.US, 1);
		// Each set's four doubles differ from the other sets' only by 0.5 offsets, and no two sets
		// share the same combination.
		ibxAxial.putDoubles(7471368, VR.FD, new double[] {0.0d, 0.0d, 0.5d, 0.5d});
		ibxAxial.putString(7471876, VR.CS, "PROCESSED");
		dsAxial.putString(7472400, VR.CS, "MPR");
		// The value is 10.0 in all three MPR sets. VolumeRenderingJ4CareThickMPRImg uses 5.0, and
		// VolumeRenderingMPRDVRCT omits this element.
		dsAxial.putDouble(7472402, VR.FD, 10.0d);
		// Both strings become two values of one multi-valued element, not two elements.
		dsAxial.putStrings(7472416, VR.CS, new String[] {"VOLUME", "MIP"});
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
		dsSaggital.putStrings(7472416, VR.CS, new String[] {"VOLUME", "MIP"});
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
		dsCoronal.putStrings(7472416, VR.CS, new String[] {"VOLUME", "MIP"});
    	dsCoronal.putStrings(7472896, VR.CS, new String[] {"L", "F"});
		// Same numbering and four-double setup as the others, but no 7472402 value, and 7472416
		// carries only "VOLUME".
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

    	// Its only item lists 1, 2, 3, the numbers of the first three sets, so set 4 is left out.
    	DicomElement navi = hp.putSequence(7471636);
    	DicomObject n = navi.addDicomObject(new BasicDicomObject());
    	n.putInts(7471640, VR.US, new int[] {1,2,3});
    	// No other put in this method uses this tag, so setting it last changes no other element.
    	hp.putString(7471120, VR.LO, "J4Care");
		return hp;
	}

}
