package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Non-imaging protocol for waveform modalities: an EEG view and a trend view, both covering the
 * full screen in presentation group 1.
 */
public class TestNeuroEegAndTrend implements IHangingProtocolProvider {

	/**
	 * Unlike most of the other providers, this one adds the private MPG tool list and fills the
	 * image set sequence with an item.
	 */
	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		
		// SOP Instance UID
		hp.putString(Tag.SOPInstanceUID, VR.UI, "1.3.6.1.4.1.40771.6008");
		// Private DALVELIA-HANGING attribute
		hp.putString(hp.resolveTag(0x950025, "DALVELIA-HANGING", true), VR.LO, "NOT_MPG");

		// Hanging Protocol Name
		hp.putString(0x720002, VR.SH, "TEST/NEURO/TREND"); // Abbrev/Short
		// Hanging Protocol Description
		hp.putString(0x720004, VR.LO, "Neuro EEG and TREND display"); // Long
		// Hanging Protocol Level
		hp.putString(0x720006, VR.CS, "MANUFACTURER");
		
		// Hanging Protocol Definition Sequence
		DicomElement defSeq = hp.putSequence(0x72000c);
		// Item(s)
		DicomObject defEntry = defSeq.addDicomObject(new BasicDicomObject());
		// ---Modality
		defEntry.putString(Tag.Modality, VR.CS, "EEG\\EMG\\MKR\\RSH\\PNG\\PSG\\ECG\\EKG");
		
		// Image Sets Sequence with one empty item
		DicomElement iss = hp.putSequence(0x720020);
		// The image set sequence gets one empty item, whereas the volumetric providers leave it
		// with no items at all.
		iss.addDicomObject(new BasicDicomObject());
		
		// Display Sets Sequence
		DicomElement dss = hp.putSequence(0x720200);
		
		// DISPLAY SET 1 D - Normal view
		// ----Item
		DicomObject ds = dss.addDicomObject(new BasicDicomObject());
		// ---- Display Set Number
		ds.putInt(0x720202, VR.US, 1);
		// ---- Display Set Presentation Group
		ds.putInt(0x720204, VR.US, 1);
		// ---- Image Set Number
		ds.putInt(0x720032, VR.US, 1);
		// Image box sequence with a single box; comments for this part of the set follow below.
		DicomElement ibxs1 = ds.putSequence(0x720300);
		// ------Item
		DicomObject ibx1 = ibxs1.addDicomObject(new BasicDicomObject());
		ibx1.putInt(0x720302, VR.US, 1);
		{
			// Full screen box from 0,0 to 1,1; display set 2 uses the same area.
			double[] lt = new double[4];
			lt[0] = 0.0;
			lt[1] = 0.0;
			lt[2] = 1.0;
			lt[3] = 1.0;
			ibx1.putDoubles(0x720108, VR.FD, lt);
		}
		// Image Box Layout Type
		ibx1.putString(0x720304, VR.CS, "SINGLE");
		
		// Sorting Operations Sequence
		DicomElement sorts = ds.putSequence(0x720600);
		// -------- Item
		DicomObject sort = sorts.addDicomObject(new BasicDicomObject());
		// Sorted along the acquisition axis, in increasing order.
		sort.putString(0x720602, VR.CS, "ALONG_AXIS");
		sort.putString(0x720604, VR.CS, "INCREASING");
		
		// TREND DisplaySet - Normal view
		// ----Item
		DicomObject ds1 = dss.addDicomObject(new BasicDicomObject());
		// ---- Display Set Number
		ds1.putInt(0x720202, VR.US, 2);
		// ---- Display Set Presentation Group
		ds1.putInt(0x720204, VR.US, 1);
		// ---- Image Set Number
		ds1.putInt(0x720032, VR.US, 1);
		// The trend view has the same layout as set 1; only the reformatting type NEURO.TREND
		// tells the two apart.
		DicomElement ibxs11 = ds1.putSequence(0x720300);
		// ------Item
		DicomObject ibx11 = ibxs11.addDicomObject(new BasicDicomObject());
		ibx11.putInt(0x720302, VR.US, 1);
		{
			double[] lt = new double[4];
			lt[0] = 0.0;
			lt[1] = 0.0;
			lt[2] = 1.0;
			lt[3] = 1.0;
			ibx11.putDoubles(0x720108, VR.FD, lt);
		}
		// Image Box Layout Type
		ibx11.putString(0x720304, VR.CS, "SINGLE");
		
		// Reformatting Operation Type
		ds1.putString(0x720510, VR.CS, "NEURO.TREND");
		
		// Sorting Operations Sequence
		DicomElement sorts1 = ds1.putSequence(0x720600);
		// -------- Item
		DicomObject sort1 = sorts1.addDicomObject(new BasicDicomObject());
		// Same along-axis increasing sort as display set 1.
		sort1.putString(0x720602, VR.CS, "ALONG_AXIS");
		sort1.putString(0x720604, VR.CS, "INCREASING");
		
// ------- MPG TOOLS
		
		hp.putStrings(hp.resolveTag(0x950013, "DALVELIA-HANGING", true), VR.LO,
			new String[]{"action.window.invert",
			"action.windowlevel",
			"action.img.cine",
			"action.img.cine.fps",
			"action.img.rot",
			"action.seg.clearBackground",
			"action.seg.boneRemoval"
			});

		// Hanging Protocol User Group Name
		hp.putString(0x720010, VR.LO, "Development");
		
		// The tool list goes under the same private creator DALVELIA-HANGING as the NOT_MPG flag,
		// at element offset 0x13 instead of 0x25.
		return hp;
	}
}
