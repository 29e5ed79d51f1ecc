package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Builds a fixed CT hanging protocol with three MPR views (axial, sagittal, coronal) in one
 * presentation group, tiling three quadrants of the screen.
 */
public class SegmentationDev implements IHangingProtocolProvider {

	/**
	 * Each call builds a new DicomObject, so callers may change the result without affecting later
	 * calls.
	 */
	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		
		// SOP Instance UID
		hp.putString(Tag.SOPInstanceUID, VR.UI, "1.3.6.1.4.1.40771.6000");
		// Private DALVELIA-HANGING attribute
		hp.putString(hp.resolveTag(0x950025, "DALVELIA-HANGING", true), VR.LO, "NOT_MPG");

		// Hanging Protocol Name
		hp.putString(0x720002, VR.SH, "SEG/DEV"); // Abbrev/Short
		// Hanging Protocol Description
		hp.putString(0x720004, VR.LO, "Development HP"); // Long
		// Hanging Protocol Level
		hp.putString(0x720006, VR.CS, "MANUFACTURER");
		
		// Hanging Protocol Definition Sequence
		DicomElement defSeq = hp.putSequence(0x72000c);
		// Item(s)
		DicomObject defEntry = defSeq.addDicomObject(new BasicDicomObject());
		// ---Modality
		defEntry.putString(Tag.Modality, VR.CS, "CT");
		
		// Procedure Code Sequence carrying the DALVELIA processing parameter code
		DicomElement ppcSeq = defEntry.putSequence(0x81032);
		// Procedure code VOLUME in scheme DALVELIA; the three volumetric providers shown here set
		// the same triple.
		DicomObject ppcEntry = ppcSeq.addDicomObject(new BasicDicomObject());
		// Code Value
		ppcEntry.putString(0x80100, VR.SH, "VOLUME");
		// Code Meaning
		ppcEntry.putString(0x80104, VR.LO, "Volumetric");
		// Coding Scheme Designator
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
			// Spatial position is left, top, right, bottom as screen fractions, so 0,0 to 0.5,0.5
			// is the upper left quarter.
			double[] lt = new double[4];
			lt[0] = 0.0;
			lt[1] = 0.0;
			lt[2] = 0.5;
			lt[3] = 0.5;
			ibxAxial.putDoubles(0x720108, VR.FD, lt);
		}
		// -------- Image Box Layout Type
		ibxAxial.putString(0x720304, VR.CS, "PROCESSED");
		
		// ---- Reformatting Operation Type
		dsAxial.putString(0x720510, VR.CS, "MPR");
		// ---- Display Set Patient Orientation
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
			// Upper right quarter, x from 0.5 to 1.0, y from 0.0 to 0.5.
			double[] lt = new double[4];
			lt[0] = 0.5;
			lt[1] = 0.0;
			lt[2] = 1.0;
			lt[3] = 0.5;
			ibxSaggital.putDoubles(0x720108, VR.FD, lt);
		}
		// -------- Image Box Layout Type
		ibxSaggital.putString(0x720304, VR.CS, "PROCESSED");
		// ---- Reformatting Operation Type
		dsSaggital.putString(0x720510, VR.CS, "MPR");
		// ---- Display Set Patient Orientation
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
			// Lower left quarter; the lower right quarter stays empty because only three display
			// sets exist.
			double[] lt = new double[4];
			lt[0] = 0.0;
			lt[1] = 0.5;
			lt[2] = 0.5;
			lt[3] = 1.0;
			ibxCoronal.putDoubles(0x720108, VR.FD, lt);
		}
		// -------- Image Box Layout Type
		ibxCoronal.putString(0x720304, VR.CS, "PROCESSED");
		// ---- Reformatting Operation Type
		dsCoronal.putString(0x720510, VR.CS, "MPR");
		// ---- Display Set Patient Orientation
		dsCoronal.putStrings(0x720700, VR.CS, new String[] {"L", "F"});
		
		// Navigation Indicator Sequence
		DicomElement navi = hp.putSequence(0x720214);
		// -------- Item
		DicomObject n = navi.addDicomObject(new BasicDicomObject());
		// ---- Reference Display Sets
		n.putInts(0x720218, VR.US, new int[] {1, 2, 3});
		
		// Hanging Protocol User Group Name
		hp.putString(0x720010, VR.LO, "Development");
		
		// Display set numbers 1 to 3 must stay in step with the navigation indicator list {1, 2,
		// 3} above.
		return hp;
	}
}
