/*
 * Builds a hanging-protocol DICOM object for EEG-family waveform data. getHP creates a new object
 * on each call. It fills in one full-screen display set with a SINGLE image box and an axis sort,
 * a private "NOT_MPG" flag, and a private list of seven action identifiers. The image set sequence
 * has one item and no selectors.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ApplicationNeuro implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		// The protocol's own SOP Instance UID, with last component 1091.
		hp.putString(0x80018, VR.UI, "1.3.6.1.4.1.40771.1091");
		// A private flag with the value "NOT_MPG", stored under creator "DALVELIA-HANGING".
		hp.putString(hp.resolveTag(0x950025, "DALVELIA-HANGING", true), VR.LO, "NOT_MPG");
		hp.putString(0x720002, VR.SH, "NEURO");
		hp.putString(0x720004, VR.LO, "Neuro EEG display");
		hp.putString(0x720006, VR.CS, "MANUFACTURER");

		DicomElement defSeq = hp.putSequence(0x72000c);
		DicomObject eegEntry = defSeq.addDicomObject(new BasicDicomObject());
		// Backslash is the DICOM value delimiter, so this entry lists six modalities. The second
		// entry lists the same six plus ECG and EKG.
		eegEntry.putString(0x80060, VR.CS, "EEG\\EMG\\MKR\\RSH\\PNG\\PSG");
		DicomObject ecgEntry = defSeq.addDicomObject(new BasicDicomObject());
		ecgEntry.putString(0x80060, VR.CS, "EEG\\EMG\\MKR\\RSH\\PNG\\PSG\\ECG\\EKG");

		// no isss'
		DicomElement iss = hp.putSequence(0x720020);
		// Adds one empty item, so the sequence exists with a single image set that has no
		// selectors or other attributes.
		iss.addDicomObject(new BasicDicomObject());

		DicomElement dss = hp.putSequence(0x720200);
		DicomObject ds1 = dss.addDicomObject(new BasicDicomObject());
		ds1.putInt(0x720202, VR.US, 1); 
		ds1.putInt(0x720204, VR.US, 1); 
		ds1.putInt(0x720032, VR.US, 1);
		
		DicomElement ibxs1 = ds1.putSequence(0x720300);
		DicomObject ibx1 = ibxs1.addDicomObject(new BasicDicomObject());
		ibx1.putInt(0x720302, VR.US, 1);
		// The image box covers the whole unit square, 0,0 to 1,1. A SINGLE layout needs no tile
		// dimensions, so none are written.
		ibx1.putDoubles(0x720108, VR.FD, new double[] { 0, 0, 1, 1 });
		ibx1.putString(0x720304, VR.CS, "SINGLE");
		
		DicomElement sorts = ds1.putSequence(0x720600);
		DicomObject sort = sorts.addDicomObject(new BasicDicomObject());
		sort.putString(0x720602, VR.CS, "ALONG_AXIS");
		sort.putString(0x720604, VR.CS, "INCREASING");
		
		// Private block offset 0x13 holds seven LO action identifiers. This protocol does not
		// write the 0x11 and 0x12 values used by the NM protocols.
		hp.putStrings(hp.resolveTag(0x950013, "DALVELIA-HANGING", true), VR.LO, new String[] { "action.window.invert",
				"action.windowlevel", "action.img.cine", "action.img.cine.fps", "action.img.rot",
				"action.seg.clearBackground", "action.seg.boneRemoval" });
		hp.putString(0x720010, VR.LO, "Patientservice");

		return hp;
	}

}
