/*
 * Builds a hanging-protocol DICOM object for EEG-family waveforms plus SR. getHP creates a new
 * object on each call. It has the same private flag and action list as the Neuro protocol. The
 * layout is two display sets in presentation group 1, both referring to image set 1 and both using
 * a full-screen SINGLE box. The second set is marked with "NEURO.TREND" under (0072,0510).
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ApplicationNeuroEegAndTrend implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		// The protocol's own SOP Instance UID, with last component 1093.
		hp.putString(0x80018, VR.UI, "1.3.6.1.4.1.40771.1093");
		// A private "NOT_MPG" flag at block offset 0x25 under the "DALVELIA-HANGING" creator, the
		// same value the Neuro protocol writes.
		hp.putString(hp.resolveTag(0x950025, "DALVELIA-HANGING", true), VR.LO, "NOT_MPG");
		hp.putString(0x720002, VR.SH, "NEURO/TREND");
		hp.putString(0x720004, VR.LO, "Neuro EEG and TREND display");
		hp.putString(0x720006, VR.CS, "MANUFACTURER");

		DicomElement defSeq = hp.putSequence(0x72000c);
		DicomObject eegEntry = defSeq.addDicomObject(new BasicDicomObject());
		eegEntry.putString(0x80060, VR.CS, "EEG\\EMG\\MKR\\RSH\\PNG\\PSG");

		DicomObject ecgEntry = defSeq.addDicomObject(new BasicDicomObject());
		ecgEntry.putString(0x80060, VR.CS, "EEG\\EMG\\MKR\\RSH\\PNG\\PSG\\ECG\\EKG");
		
		DicomObject eviEntry = defSeq.addDicomObject(new BasicDicomObject());
		// A third definition entry for modality SR, which the Neuro protocol does not have.
		eviEntry.putString(0x80060, VR.CS, "SR");

		DicomElement iss = hp.putSequence(0x720020);
		// One empty image set item with no selectors.
		iss.addDicomObject(new BasicDicomObject());
		
		DicomElement dss = hp.putSequence(0x720200);
		DicomObject ds = dss.addDicomObject(new BasicDicomObject());
		ds.putInt(0x720202, VR.US, 1); 
		ds.putInt(0x720204, VR.US, 1); 
		ds.putInt(0x720032, VR.US, 1);
		
		DicomElement ibxs1 = ds.putSequence(0x720300);
		DicomObject ibx1 = ibxs1.addDicomObject(new BasicDicomObject());
		ibx1.putInt(0x720302, VR.US, 1);
		ibx1.putDoubles(0x720108, VR.FD, new double[] { 0, 0, 1, 1 });
		ibx1.putString(0x720304, VR.CS, "SINGLE");
		
		DicomElement sorts = ds.putSequence(0x720600);
		DicomObject sort = sorts.addDicomObject(new BasicDicomObject());
		sort.putString(0x720602, VR.CS, "ALONG_AXIS");
		sort.putString(0x720604, VR.CS, "INCREASING");
		
		
		// Display set 2 is also in presentation group 1 and has the same (0072,0032) value of 1.
		// Its image box covers the same full 0,0 to 1,1 rectangle as set 1, so it differs from set
		// 1 only by its number and the (0072,0510) value.
		DicomObject ds1 = dss.addDicomObject(new BasicDicomObject());
		ds1.putInt(0x720202, VR.US, 2); 
		ds1.putInt(0x720204, VR.US, 1); 
		ds1.putInt(0x720032, VR.US, 1);
		
		DicomElement ibxs11 = ds1.putSequence(0x720300);
		DicomObject ibx11 = ibxs11.addDicomObject(new BasicDicomObject());
		ibx11.putInt(0x720302, VR.US, 1);
		ibx11.putDoubles(0x720108, VR.FD, new double[] { 0, 0, 1, 1 });
		ibx11.putString(0x720304, VR.CS, "SINGLE");
		
		// Stored as CS. Set 1 has no value for this tag.
		ds1.putString(0x720510, VR.CS, "NEURO.TREND");
		
		DicomElement sorts1 = ds1.putSequence(0x720600);
		DicomObject sort1 = sorts1.addDicomObject(new BasicDicomObject());
		sort1.putString(0x720602, VR.CS, "ALONG_AXIS");
		sort1.putString(0x720604, VR.CS, "INCREASING");

		// The same seven action identifiers at private offset 0x13 as in the Neuro protocol, so a
		// change to the list has to be made in both places.
		hp.putStrings(hp.resolveTag(0x950013, "DALVELIA-HANGING", true), VR.LO, new String[] { "action.window.invert",
				"action.windowlevel", "action.img.cine", "action.img.cine.fps", "action.img.rot",
				"action.seg.clearBackground", "action.seg.boneRemoval" });

		// Hanging Protocol Creator (0072,0010).
		hp.putString(0x720010, VR.LO, "Patientservice");

		return hp;
	}

}
