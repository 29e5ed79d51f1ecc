package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Vessel protocol with axial, sagittal and coronal MPR plus a volume rendering with VOI type
 * Vessels, one per screen quadrant.
 */
public class VesselsMPRDVRDev implements IHangingProtocolProvider {

	/**
	 * Builds a fresh DicomObject on every call; UID suffix 6004.
	 */
	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		
		// SOP Instance UID
		hp.putString(Tag.SOPInstanceUID, VR.UI, "1.3.6.1.4.1.40771.6004");
		// Private DALVELIA-HANGING attribute
		hp.putString(hp.resolveTag(0x950025, "DALVELIA-HANGING", true), VR.LO, "NOT_MPG");

		// Hanging Protocol Name
		hp.putString(0x720002, VR.SH, "VesselsMPR/DVR"); // Abbrev/Short
		// Hanging Protocol Description
		hp.putString(0x720004, VR.LO, "Vessel display"); // Long
		// Hanging Protocol Level
		hp.putString(0x720006, VR.CS, "MANUFACTURER");
		
		// Hanging Protocol Definition Sequence
		DicomElement defSeq = hp.putSequence(0x72000c);
		// Item(s)
		DicomObject defEntry = defSeq.addDicomObject(new BasicDicomObject());
		
		// Procedure Code Sequence carrying the DALVELIA processing parameter code
		DicomElement ppcSeq = defEntry.putSequence(0x81032);
		// Procedure code VOLUME/DALVELIA; the definition item sets no Modality, so only this code
		// constrains it.
		DicomObject ppcEntry = ppcSeq.addDicomObject(new BasicDicomObject());
		ppcEntry.putString(0x80100, VR.SH, "VOLUME");
		ppcEntry.putString(0x80104, VR.LO, "Volumetric");
		ppcEntry.putString(0x80102, VR.SH, "DALVELIA");
		
		// Image Sets Sequence
		hp.putSequence(0x720020);
		
		// Display Sets Sequence
		DicomElement dss = hp.putSequence(0x720200);

		// AXIAL
		// ----Item
		DicomObject dsAxial = dss.addDicomObject(new BasicDicomObject());
		// ---- Display Set Number
		dsAxial.putInt(0x720202, VR.US, 1);
		// ---- Display Set Presentation Group
		dsAxial.putInt(0x720204, VR.US, 1);
		// ---- Image Set Number
		dsAxial.putInt(0x720032, VR.US, 1);
		// ----Image Boxes Sequence
		DicomElement ibxsAxial = dsAxial.putSequence(0x720300);
		// ------Item
		DicomObject ibxAxial = ibxsAxial.addDicomObject(new BasicDicomObject());
		// -------- Image Box Number
		ibxAxial.putInt(0x720302, VR.US, 1);
		// -------- Display Environment Spatial Position
		{
			// Upper left quarter: left 0.0, top 0.0, right 0.5, bottom 0.5.
			double[] lt = new double[4];
			lt[0] = 0.0;
			lt[1] = 0.0;
			lt[2] = 0.5;
			lt[3] = 0.5;
			ibxAxial.putDoubles(0x720108, VR.FD, lt);
		}
		// Layout type PROCESSED is used for all four boxes, so none of them is tiled.
		ibxAxial.putString(0x720304, VR.CS, "PROCESSED");

		dsAxial.putString(0x720510, VR.CS, "MPR");
		dsAxial.putStrings(0x720700, VR.CS, new String[] {"L", "P"});
		
		// SAGGITAL
		// ----Item
		DicomObject dsSaggital = dss.addDicomObject(new BasicDicomObject());
		// ---- Display Set Number
		dsSaggital.putInt(0x720202, VR.US, 2);
		// ---- Display Set Presentation Group
		dsSaggital.putInt(0x720204, VR.US, 1);
		// ---- Image Set Number
		dsSaggital.putInt(0x720032, VR.US, 1);
		// ---- Image Boxes Sequence
		DicomElement ibxsSaggital = dsSaggital.putSequence(0x720300);
		// ------Item
		DicomObject ibxSaggital = ibxsSaggital.addDicomObject(new BasicDicomObject());
		// -------- Image Box Number
		ibxSaggital.putInt(0x720302, VR.US, 1);
		// -------- Display Environment Spatial Position
		{
			// Upper right quarter, x 0.5 to 1.0.
			double[] lt = new double[4];
			lt[0] = 0.5;
			lt[1] = 0.0;
			lt[2] = 1.0;
			lt[3] = 0.5;
			ibxSaggital.putDoubles(0x720108, VR.FD, lt);
		}
		ibxSaggital.putString(0x720304, VR.CS, "PROCESSED");

		// The sagittal view is oriented P,F; axial uses L,P and coronal L,F.
		dsSaggital.putString(0x720510, VR.CS, "MPR");
		dsSaggital.putStrings(0x720700, VR.CS, new String[] {"P", "F"});
		
		// CORONAL
		// ----Item
		DicomObject dsCoronal = dss.addDicomObject(new BasicDicomObject());
		// ---- Display Set Number
		dsCoronal.putInt(0x720202, VR.US, 3);
		// ---- Display Set Presentation Group
		dsCoronal.putInt(0x720204, VR.US, 1);
		// ---- Image Set Number
		dsCoronal.putInt(0x720032, VR.US, 1);
		// ---- Image Boxes Sequence
		DicomElement ibxsCoronal = dsCoronal.putSequence(0x720300);
		// ------Item
		DicomObject ibxCoronal = ibxsCoronal.addDicomObject(new BasicDicomObject());
		// -------- Image Box Number
		ibxCoronal.putInt(0x720302, VR.US, 1);
		// -------- Display Environment Spatial Position
		{
			// Lower left quarter, y 0.5 to 1.0.
			double[] lt = new double[4];
			lt[0] = 0.0;
			lt[1] = 0.5;
			lt[2] = 0.5;
			lt[3] = 1.0;
			ibxCoronal.putDoubles(0x720108, VR.FD, lt);
		}
		ibxCoronal.putString(0x720304, VR.CS, "PROCESSED");

		dsCoronal.putString(0x720510, VR.CS, "MPR");
		dsCoronal.putStrings(0x720700, VR.CS, new String[] {"L", "F"});
		
		// 3D-Display Set
		// ----Item
		DicomObject dsDVR = dss.addDicomObject(new BasicDicomObject());
		// ---- Display Set Number
		dsDVR.putInt(0x720202, VR.US, 4);
		// ---- Display Set Presentation Group
		dsDVR.putInt(0x720204, VR.US, 1);
		// ---- Image Set Number
		dsDVR.putInt(0x720032, VR.US, 1);
		// ----Image Boxes Sequence
		DicomElement ibxsDVR = dsDVR.putSequence(0x720300);
		// ------Item
		DicomObject ibxDVR = ibxsDVR.addDicomObject(new BasicDicomObject());
		// -------- Image Box Number
		ibxDVR.putInt(0x720302, VR.US, 1);
		// -------- Display Environment Spatial Position
		{
			// Lower right quarter for the 3D view, set 4.
			double[] lt = new double[4];
			lt[0] = 0.5;
			lt[1] = 0.5;
			lt[2] = 1.0;
			lt[3] = 1.0;
			ibxDVR.putDoubles(0x720108, VR.FD, lt);
		}
		// -------- Image Box Layout Type
		ibxDVR.putString(0x720304, VR.CS, "PROCESSED");

		// -------- Reformatting Operation Type
		dsDVR.putString(0x720510, VR.CS, "3D_RENDERING");
		// VOI Type
		dsDVR.putString(0x720702, VR.CS, "Vessels");
		// Display Set Patient Orientation
		dsDVR.putStrings(0x720700, VR.CS, new String[] {"L", "F"});
		// 3D Rendering Type
		dsDVR.putString(0x720520, VR.CS, "VOLUME");
		
		// Navigation Indicator Sequence
		DicomElement navi = hp.putSequence(0x720214);
		// -------- Item
		DicomObject n = navi.addDicomObject(new BasicDicomObject());
		// ---- Reference Display Sets
		n.putInts(0x720218, VR.US, new int[] {1, 2, 3});
		
		// Hanging Protocol User Group Name
		hp.putString(0x720010, VR.LO, "Development");
		
		// Navigation covers sets 1 to 3 only; the 3D set 4 is not listed.
		return hp;
	}
}
