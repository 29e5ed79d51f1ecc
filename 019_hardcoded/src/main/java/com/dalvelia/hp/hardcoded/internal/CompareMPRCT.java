/*
 * Builds a new hanging-protocol DicomObject for "CT" entries on each getHP call. It creates six
 * "MPR" items in two groups of three, told apart by 7471154 (1 or 2), and three items under
 * 7471636 that refer to them by their running numbers. The class holds no fields.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class CompareMPRCT implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
        DicomObject hp = new BasicDicomObject();
        hp.putString(524312, VR.UI, "1.3.6.1.4.1.40771.1320");
        hp.putString(7471106, VR.SH, "Compare CT MPR");
        hp.putString(7471108, VR.LO, "Compare CT series");
        hp.putString(7471110, VR.CS, "MANUFACTURER");
        
        DicomElement defSeq = hp.putSequence(7471116);
        DicomObject defCT = defSeq.addDicomObject(new BasicDicomObject());
        defCT.putString(524384, VR.CS, "CT");
        DicomElement ppcSeq = defCT.putSequence(528434);
        DicomObject ppcPriv = ppcSeq.addDicomObject(new BasicDicomObject());
        ppcPriv.putString(524544, VR.SH, "VOLUME");
        ppcPriv.putString(524548, VR.LO, "Volumetric");
        ppcPriv.putString(524546, VR.SH, "DALVELIA");
        
        // Of the providers here, only this one sets 7471124 at the top level.
        hp.putInt(7471124, VR.US, 1);
        hp.putSequence(7471136);
        
        DicomElement dss = hp.putSequence(7471616);
        // The items number 1 to 6 at 7471618. Items 1–3 write 1 at 7471154 and start their arrays
        // at 0, and items 4–6 write 2 there and start at 0.5.
        DicomObject dsAxial1 = dss.addDicomObject(new BasicDicomObject());
        dsAxial1.putInt(7471618, VR.US, 1);
        dsAxial1.putInt(7471620, VR.US, 1);
        dsAxial1.putInt(7471154, VR.US, 1);
        DicomElement ibxsAxial1 = dsAxial1.putSequence(7471872);
        DicomObject ibxAxial1 = ibxsAxial1.addDicomObject(new BasicDicomObject());
        ibxAxial1.putInt(7471874, VR.US, 1);
        // The second and fourth values step through 0, 0.333, 0.666 and 1. Each band ends exactly
        // where the next begins, for example 0.333 here and in dsSaggital1, so neighbouring bands
        // share an edge.
        ibxAxial1.putDoubles(7471368, VR.FD, new double[]{0,0,0.5,0.333});
        ibxAxial1.putString(7471876, VR.CS, "PROCESSED");
        dsAxial1.putString(7472400, VR.CS, "MPR");
        // Within each group, the strings follow the pattern of ApplicationUSBaby1's MPR items: L,P
        // for the axial item, P,F for the sagittal one and L,F for the coronal one.
        dsAxial1.putStrings(7472896, VR.CS, new String[]{"L","P"});

        DicomObject dsSaggital1 = dss.addDicomObject(new BasicDicomObject());
        dsSaggital1.putInt(7471618, VR.US, 2);
        dsSaggital1.putInt(7471620, VR.US, 1);
        dsSaggital1.putInt(7471154, VR.US, 1);
        DicomElement ibxsSaggital1 = dsSaggital1.putSequence(7471872);
        DicomObject ibxSaggital1 = ibxsSaggital1.addDicomObject(new BasicDicomObject());
        ibxSaggital1.putInt(7471874, VR.US, 1);
        ibxSaggital1.putDoubles(7471368, VR.FD, new double[]{0,0.333,0.5,0.666});
        ibxSaggital1.putString(7471876, VR.CS, "PROCESSED");
        dsSaggital1.putString(7472400, VR.CS, "MPR");
        dsSaggital1.putStrings(7472896, VR.CS, new String[]{"P","F"});

        DicomObject dsCoronal1 = dss.addDicomObject(new BasicDicomObject());
        dsCoronal1.putInt(7471618, VR.US, 3);
        dsCoronal1.putInt(7471620, VR.US, 1);
        dsCoronal1.putInt(7471154, VR.US, 1);
        DicomElement ibxsCoronal1 = dsCoronal1.putSequence(7471872);
        DicomObject ibxCoronal1 = ibxsCoronal1.addDicomObject(new BasicDicomObject());
        ibxCoronal1.putInt(7471874, VR.US, 1);
        ibxCoronal1.putDoubles(7471368, VR.FD, new double[]{0,0.666,0.5,1});
        ibxCoronal1.putString(7471876, VR.CS, "PROCESSED");
        dsCoronal1.putString(7472400, VR.CS, "MPR");
        dsCoronal1.putStrings(7472896, VR.CS, new String[]{"L","F"});
        
        DicomObject dsAxial2 = dss.addDicomObject(new BasicDicomObject());
        dsAxial2.putInt(7471618, VR.US, 4);
        dsAxial2.putInt(7471620, VR.US, 1);
        dsAxial2.putInt(7471154, VR.US, 2);
        DicomElement ibxsAxial2 = dsAxial2.putSequence(7471872);
        DicomObject ibxAxial2 = ibxsAxial2.addDicomObject(new BasicDicomObject());
        ibxAxial2.putInt(7471874, VR.US, 1);
        ibxAxial2.putDoubles(7471368, VR.FD, new double[]{0.5,0,1,0.333});
        ibxAxial2.putString(7471876, VR.CS, "PROCESSED");
        dsAxial2.putString(7472400, VR.CS, "MPR");
        dsAxial2.putStrings(7472896, VR.CS, new String[]{"L","P"});

        DicomObject dsSaggital2 = dss.addDicomObject(new BasicDicomObject());
        dsSaggital2.putInt(7471618, VR.US, 5);
        dsSaggital2.putInt(7471620, VR.US, 1);
        dsSaggital2.putInt(7471154, VR.US, 2);
        DicomElement ibxsSaggital2 = dsSaggital2.putSequence(7471872);
        DicomObject ibxSaggital2 = ibxsSaggital2.addDicomObject(new BasicDicomObject());
        ibxSaggital2.putInt(7471874, VR.US, 1);
        ibxSaggital2.putDoubles(7471368, VR.FD, new double[]{0.5,0.333,1,0.666});
        ibxSaggital2.putString(7471876, VR.CS, "PROCESSED");
        dsSaggital2.putString(7472400, VR.CS, "MPR");
        dsSaggital2.putStrings(7472896, VR.CS, new String[]{"P","F"});

        DicomObject dsCoronal2 = dss.addDicomObject(new BasicDicomObject());
        dsCoronal2.putInt(7471618, VR.US, 6);
        dsCoronal2.putInt(7471620, VR.US, 1);
        dsCoronal2.putInt(7471154, VR.US, 2);
        DicomElement ibxsCoronal2 = dsCoronal2.putSequence(7471872);
        DicomObject ibxCoronal2 = ibxsCoronal2.addDicomObject(new BasicDicomObject());
        ibxCoronal2.putInt(7471874, VR.US, 1);
        ibxCoronal2.putDoubles(7471368, VR.FD, new double[]{0.5,0.666,1,1});
        ibxCoronal2.putString(7471876, VR.CS, "PROCESSED");
        dsCoronal2.putString(7472400, VR.CS, "MPR");
        dsCoronal2.putStrings(7472896, VR.CS, new String[]{"L","F"});

        
        DicomElement navi = hp.putSequence(7471636);
        DicomObject n1 = navi.addDicomObject(new BasicDicomObject());
        // Every item of navi lists all six running numbers at 7471640. n1 and n2 then pick one
        // group each at 7471638.
        n1.putInts(7471640, VR.US, new int[]{1,2,3,4,5,6});
        // 1, 2 and 3 are the running numbers of the items that write 1 at 7471154.
        n1.putInts(7471638, VR.US, new int[]{1,2,3});
        
        DicomObject n2 = navi.addDicomObject(new BasicDicomObject());
        n2.putInts(7471640, VR.US, new int[]{1,2,3,4,5,6});
        // 4, 5 and 6 are the running numbers of the items that write 2 at 7471154.
        n2.putInts(7471638, VR.US, new int[]{4,5,6});


        DicomObject n3 = navi.addDicomObject(new BasicDicomObject());
        n3.putInts(7471640, VR.US, new int[]{1,2,3,4,5,6});
		// The creator block is reserved inside item n3, not in hp, with the same creator string as
		// tb in ApplicationWaveform12Lead. The value can only be found again by resolving against
		// n3.
		int pcCurrentMPR = n3.resolveTag(9764897, "DALVELIA-HANGING", true);
		n3.putStrings(pcCurrentMPR, VR.CS, new String[]{"MPR"});
		
    	hp.putString(7471120, VR.LO, "Patientservice");
		return hp;
	}

}
