/*
 * Builds a new one-item hanging-protocol DicomObject on each getHP call, whose single nested item
 * carries "ERROR" and an ascending "ALONG_AXIS" sort. The class holds no fields.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ErrorRendering implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
        DicomObject hp = new BasicDicomObject();
        hp.putString(524312, VR.UI, "1.3.6.1.4.1.40771.1600");
        hp.putString(7471106, VR.SH, "Error");
        hp.putString(7471108, VR.LO, "An error occured");
        hp.putString(7471110, VR.CS, "MANUFACTURER");
        
        // Both sequences are written with no items, so they are present but empty. This provider
        // therefore matches no modality entries.
        hp.putSequence(7471116);
        
        hp.putSequence(7471136);
        
        DicomElement dss = hp.putSequence(7471616);
        DicomObject ds1 = dss.addDicomObject(new BasicDicomObject());
        
        ds1.putInt(7471618, VR.US, 1);
        ds1.putInt(7471620, VR.US, 1);
        ds1.putInt(7471154, VR.US, 1);
        DicomElement ibxs1 = ds1.putSequence(7471872);
        DicomObject ibx1 = ibxs1.addDicomObject(new BasicDicomObject());
        ibx1.putInt(7471874, VR.US, 1);
        ibx1.putDoubles(7471368, VR.FD, new double[]{0,0,1,1});
        // "ERROR" replaces the "PROCESSED" or "TILED" string used by the other providers. The item
        // sets 1 and 1 at 7471878 and 7471880 but no "VERTICAL" value.
        ibx1.putString(7471876, VR.CS, "ERROR");
        ibx1.putInt(7471878, VR.US, 1);
        ibx1.putInt(7471880, VR.US, 1);
        DicomElement sorts = ds1.putSequence(7472640);
        DicomObject sort = sorts.addDicomObject(new BasicDicomObject());
        sort.putString(7472642, VR.CS, "ALONG_AXIS");
        sort.putString(7472644, VR.CS, "INCREASING");

    	// "Internal" stands where each of the other providers here writes "Patientservice".
    	hp.putString(7471120, VR.LO, "Internal");
		return hp;
	}

}
