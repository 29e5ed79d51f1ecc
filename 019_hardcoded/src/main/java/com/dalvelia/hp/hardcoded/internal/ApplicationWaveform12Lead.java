/*
 * Builds a new hanging-protocol DicomObject on each getHP call, for entries whose modality string
 * holds the values ECG and EPS. Two items under 7471616 each get a "TILED" nested item and an
 * ascending "ALONG_AXIS" sort item. A private element then lists seven action names. The class
 * holds no fields.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ApplicationWaveform12Lead implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
        DicomObject hp = new BasicDicomObject();
        hp.putString(524312, VR.UI, "1.3.6.1.4.1.40771.1090");
        hp.putString(7471106, VR.SH, "ECG 12 Lead");
        hp.putString(7471108, VR.LO, "12 Lead ECG display");
        hp.putString(7471110, VR.CS, "MANUFACTURER");
        
        DicomElement defSeq = hp.putSequence(7471116);
        DicomObject modEntry = defSeq.addDicomObject(new BasicDicomObject());
        modEntry.putString(524384, VR.CS, "ECG\\EPS");
        
        DicomElement iss = hp.putSequence(7471136);
        // Here 7471136 holds one empty item, while the other providers leave that sequence with no
        // items. Code that counts its items sees 1 here and 0 elsewhere.
        iss.addDicomObject(new BasicDicomObject());
        
        DicomElement dss = hp.putSequence(7471616);
        DicomObject ds1 = dss.addDicomObject(new BasicDicomObject());
        
        ds1.putInt(7471618, VR.US, 1);
        ds1.putInt(7471620, VR.US, 1);
        ds1.putInt(7471154, VR.US, 1);
        DicomElement ibxs1 = ds1.putSequence(7471872);
        DicomObject ibx1 = ibxs1.addDicomObject(new BasicDicomObject());
        ibx1.putInt(7471874, VR.US, 1);
        // The last value, 0.8, is also where ibx2's range starts, so the two arrays share an edge
        // and together cover 0 to 1.
        ibx1.putDoubles(7471368, VR.FD, new double[]{0,0,1,0.8});
        ibx1.putString(7471876, VR.CS, "TILED");
        // ibx2 uses the same "TILED" and "VERTICAL" strings but writes 1 and 1 where this item
        // writes 4 and 3.
        ibx1.putInt(7471878, VR.US, 4);
        ibx1.putInt(7471880, VR.US, 3);
        ibx1.putString(7471888, VR.CS, "VERTICAL");
        // ds2 gets an identical sort item, so both items sort the same way.
        DicomElement sorts = ds1.putSequence(7472640);
        DicomObject sort = sorts.addDicomObject(new BasicDicomObject());
        sort.putString(7472642, VR.CS, "ALONG_AXIS");
        sort.putString(7472644, VR.CS, "INCREASING");

        DicomObject ds2 = dss.addDicomObject(new BasicDicomObject());
        ds2.putInt(7471618, VR.US, 2);
        ds2.putInt(7471620, VR.US, 1);
        ds2.putInt(7471154, VR.US, 1);
        DicomElement ibxs2 = ds2.putSequence(7471872);
        DicomObject ibx2 = ibxs2.addDicomObject(new BasicDicomObject());
        ibx2.putInt(7471874, VR.US, 1);
        ibx2.putDoubles(7471368, VR.FD, new double[]{0,0.8,1,1});
        ibx2.putString(7471876, VR.CS, "TILED");
        ibx2.putInt(7471878, VR.US, 1);
        ibx2.putInt(7471880, VR.US, 1);
        ibx2.putString(7471888, VR.CS, "VERTICAL");
        DicomElement sorts2 = ds2.putSequence(7472640);
        DicomObject sort2 = sorts2.addDicomObject(new BasicDicomObject());
        sort2.putString(7472642, VR.CS, "ALONG_AXIS");
        sort2.putString(7472644, VR.CS, "INCREASING");

        // additional entries for the action toolbox
		String tb = "DALVELIA-HANGING";
		// Passing true reserves a private creator block for "DALVELIA-HANGING" in hp. The returned
		// tag falls inside that block, and the same string must be used to find it again.
		int pcToolboxName = hp.resolveTag(9764883, tb, true);

		// The seven names go into one multi-valued LO element in this order. A reader that needs
		// them must resolve the tag with the same creator string tb against hp.
		hp.putStrings(pcToolboxName, VR.LO, new String[]{
			"action.window.invert",
			"action.windowlevel",
			"action.img.cine",
			"action.img.cine.fps",
			"action.img.rot",
			"action.seg.clearBackground",
			"action.seg.boneRemoval"
			});

    	hp.putString(7471120, VR.LO, "Patientservice");
		return hp;
	}

}
