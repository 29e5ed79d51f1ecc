/*
 * Builds a new hanging-protocol DicomObject on each getHP call, with the same identifying strings
 * as ApplicationUSBaby1 but a UID ending in 1071, one item under 7471616 and no sequence at
 * 7471636. The class holds no fields.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ApplicationUSBaby2 implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
        DicomObject hp = new BasicDicomObject();
        hp.putString(524312, VR.UI, "1.3.6.1.4.1.40771.1071");
        hp.putString(7471106, VR.SH, "Baby 3D");
        hp.putString(7471108, VR.LO, "3D baby ultrasound");
        hp.putString(7471110, VR.CS, "MANUFACTURER");
        
        DicomElement defSeq = hp.putSequence(7471116);
        DicomObject defEntry = defSeq.addDicomObject(new BasicDicomObject());
        defEntry.putString(524384, VR.CS, "US");
        // Of the providers here, only this definition entry adds a UI value at 524310 beside its
        // "US" string.
        defEntry.putString(524310, VR.UI, "1.2.840.10008.5.1.4.1.1.6.2");
        DicomElement ppcSeq = defEntry.putSequence(528434);
        // This sequence holds only the "VOLUME" item, while ApplicationUSBaby1 also adds a second
        // one.
        DicomObject ppcPriv = ppcSeq.addDicomObject(new BasicDicomObject());
        ppcPriv.putString(524544, VR.SH, "VOLUME");
        ppcPriv.putString(524548, VR.LO, "Volumetric");
        ppcPriv.putString(524546, VR.SH, "DALVELIA");
        DicomObject defEntry2 = defSeq.addDicomObject(new BasicDicomObject());
        // The three backslash-separated values add US to the OT and SEG that ApplicationUSBaby1
        // writes.
        defEntry2.putString(524384, VR.CS, "US\\OT\\SEG");
        hp.putSequence(7471136);
        DicomElement dss = hp.putSequence(7471616);
        DicomObject ds = dss.addDicomObject(new BasicDicomObject());
        ds.putInt(7471618, VR.US, 1);
        ds.putInt(7471620, VR.US, 1);
        ds.putInt(7471154, VR.US, 1);
        DicomElement ibxs = ds.putSequence(7471872);
        DicomObject ibx = ibxs.addDicomObject(new BasicDicomObject());
        ibx.putInt(7471874, VR.US, 1);
        ibx.putDoubles(7471368, VR.FD, new double[]{0,0,1,1});
        ibx.putString(7471876, VR.CS, "PROCESSED");
        // "3D_SMOOTHING" stands where ApplicationUSBaby1 writes "3D_RENDERING". This item sets
        // nothing at 7472916 or 7472896.
        ds.putString(7472400, VR.CS, "3D_SMOOTHING");
        ds.putString(7472898, VR.CS, "US3DBaby");
        ds.putString(7472416, VR.CS, "VOLUME");

    	hp.putString(7471120, VR.LO, "Patientservice");
		return hp;
	}

}
