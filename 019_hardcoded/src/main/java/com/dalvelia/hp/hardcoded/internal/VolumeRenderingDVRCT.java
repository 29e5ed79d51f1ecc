package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Single-view CT protocol: one full screen volume rendering using VOI type Default.DVR.
 */
public class VolumeRenderingDVRCT implements IHangingProtocolProvider {
	/**
	 * Unlike the other providers, this one sets no private NOT_MPG attribute and no navigation
	 * indicator.
	 */
	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		
		// SOP Instance UID
		hp.putString(Tag.SOPInstanceUID, VR.UI, "1.3.6.1.4.1.40771.1010");
		
		// Hanging Protocol Name
		hp.putString(0x720002, VR.SH, "DVR"); // Abbrev/Short
		
		// Hanging Protocol Description
		hp.putString(0x720004, VR.LO, "Interactive volume rendering showing bones and contrast enhanced vessels."); // Long
		
		// Hanging Protocol Level
		hp.putString(0x720006, VR.CS, "MANUFACTURER");
		
		// Hanging Protocol Definition Sequence
		DicomElement defSeq = hp.putSequence(0x72000c);
		// ---- Item
		DicomObject defEntry = defSeq.addDicomObject(new BasicDicomObject());
		// ---- Modality
		defEntry.putString(Tag.Modality, VR.CS, "CT");
		// ---- Procedure Code Sequence carrying the DALVELIA processing parameter code
		DicomElement ppcSeq = defEntry.putSequence(0x81032);
		// Same VOLUME code triple as the other volumetric protocols, here combined with Modality
		// CT.
		DicomObject ppcEntry = ppcSeq.addDicomObject(new BasicDicomObject());
		// Code Value
		ppcEntry.putString(0x80100, VR.SH, "VOLUME");
		// Code meaning
		ppcEntry.putString(0x80104, VR.LO, "Volumetric");
		// Coding scheme designator
		ppcEntry.putString(0x80102, VR.SH, "DALVELIA");
		
		// Image Sets Sequence
		hp.putSequence(0x720020);
		
		// Display Sets Sequence
		DicomElement dss = hp.putSequence(0x720200);
		// ---- Item
		DicomObject ds = dss.addDicomObject(new BasicDicomObject());
		// ---- Display Set Number
		ds.putInt(0x720202, VR.US, 1);
		// ---- Display Set Presentation Group
		ds.putInt(0x720204, VR.US, 1);
		// ---- Image Set Number
		ds.putInt(0x720032, VR.US, 1);
		// ---- Image Boxes Sequence
		DicomElement ibxs = ds.putSequence(0x720300);
		// ---- Item
		DicomObject ibx = ibxs.addDicomObject(new BasicDicomObject());
		// ---- Image Box Number
		ibx.putInt(0x720302, VR.US, 1);
		// ---- Display Environment Spatial Position
		{
			// One box covering the whole screen, from 0,0 to 1,1.
			double[] lt = new double[4];
			lt[0] = 0.0;
			lt[1] = 0.0;
			lt[2] = 1.0;
			lt[3] = 1.0;
			ibx.putDoubles(0x720108, VR.FD, lt);
		}
		// ---- Image Box Layout Type
		ibx.putString(0x720304, VR.CS, "PROCESSED");
		
		// ---- Reformatting Operation Type
		ds.putString(0x720510, VR.CS, "3D_RENDERING");
		// ---- VOI Type
		ds.putString(0x720702, VR.CS, "Default.DVR");
		// ---- Display Set Patient Orientation
		ds.putStrings(0x720700, VR.CS, new String[] {"L", "F"});
		// ---- 3D Rendering Type
		ds.putString(0x720520, VR.CS, "VOLUME");
		
		// Hanging Protocol User Group Name
		hp.putString(0x720010, VR.LO, "Patientservice");
		
		// The user group here is Patientservice rather than Development.
		return hp;
	}
}
