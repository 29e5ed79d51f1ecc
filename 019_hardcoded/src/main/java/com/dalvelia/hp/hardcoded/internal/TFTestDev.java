package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Test protocol with four display sets in a 2x2 grid: two tiled views on top, an axial MPR lower
 * left and a volume rendering lower right.
 */
public class TFTestDev implements IHangingProtocolProvider {

	/**
	 * A new object is built per call; the SOP Instance UID ends in 6003 and differs from the other
	 * providers shown.
	 */
	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		
		// SOP Instance UID
		hp.putString(Tag.SOPInstanceUID, VR.UI, "1.3.6.1.4.1.40771.6003");
		// Private DALVELIA-HANGING attribute
		hp.putString(hp.resolveTag(0x950025, "DALVELIA-HANGING", true), VR.LO, "NOT_MPG");

		// Hanging Protocol Name
		hp.putString(0x720002, VR.SH, "TFTest"); // Abbrev/Short
		// Hanging Protocol Description
		hp.putString(0x720004, VR.LO, "Test HP for Transferfunctions"); // Long
		// Hanging Protocol Level
		hp.putString(0x720006, VR.CS, "MANUFACTURER");
		
		// Hanging Protocol Definition Sequence
		DicomElement defSeq = hp.putSequence(0x72000c);
		// Item(s)
		DicomObject defEntry = defSeq.addDicomObject(new BasicDicomObject());
		
		// Procedure Code Sequence carrying the DALVELIA processing parameter code
		DicomElement ppcSeq = defEntry.putSequence(0x81032);
		// Same VOLUME code triple as the other volumetric protocols; unlike them, the definition
		// item has no Modality.
		DicomObject ppcEntry = ppcSeq.addDicomObject(new BasicDicomObject());
		ppcEntry.putString(0x80100, VR.SH, "VOLUME");
		ppcEntry.putString(0x80104, VR.LO, "Volumetric");
		ppcEntry.putString(0x80102, VR.SH, "DALVELIA");
		
		// Image Sets Sequence
		hp.putSequence(0x720020);
		
		// Display Sets Sequence
		DicomElement dss = hp.putSequence(0x720200);

		// DISPLAY SET 1 D - Normal view
		// ----Item
		DicomObject ds1 = dss.addDicomObject(new BasicDicomObject());
		// ---- Display Set Number
		ds1.putInt(0x720202, VR.US, 1);
		// ---- Display Set Presentation Group
		ds1.putInt(0x720204, VR.US, 1);
		// ---- Image Set Number
		ds1.putInt(0x720032, VR.US, 1);
		// ----Image Boxes Sequence
		DicomElement ibxs1 = ds1.putSequence(0x720300);
		// ------Item
		DicomObject ibx1 = ibxs1.addDicomObject(new BasicDicomObject());
		// -------- Image Box Number
		ibx1.putInt(0x720302, VR.US, 1);
		// -------- Display Environment Spatial Position
		{
			// Upper left quarter (left 0.0, top 0.0, right 0.5, bottom 0.5) holding a 1x1 tiled
			// box.
			double[] lt = new double[4];
			lt[0] = 0.0;
			lt[1] = 0.0;
			lt[2] = 0.5;
			lt[3] = 0.5;
			ibx1.putDoubles(0x720108, VR.FD, lt);
		}
		// -------- Image Box Layout Type
		ibx1.putString(0x720304, VR.CS, "TILED");
		// -------- Image Box Tile Horizontal Dimension
		ibx1.putInt(0x720306, VR.US, 1);
		// -------- Image Box Tile Vertical Dimension
		ibx1.putInt(0x720308, VR.US, 1);
		
		// ---- Sorting Operations Sequence
		// ---- ----Along Axis
		{
			// Each display set gets its own sorting sequence; the block scope lets the same local
			// names be reused.
			DicomElement sorts = ds1.putSequence(0x720600);
			DicomObject sort = sorts.addDicomObject(new BasicDicomObject());
			sort.putString(0x720602, VR.CS, "ALONG_AXIS");
			sort.putString(0x720604, VR.CS, "INCREASING");
		}
		
		// DISPLAY SET 2 D - Normal view with 2D processing
		// ----Item
		DicomObject ds2 = dss.addDicomObject(new BasicDicomObject());
		// ---- Display Set Number
		ds2.putInt(0x720202, VR.US, 2);
		// ---- Display Set Presentation Group
		ds2.putInt(0x720204, VR.US, 1);
		// ---- Image Set Number
		ds2.putInt(0x720032, VR.US, 1);
		// ---- VOI Type
		ds2.putString(0x720702, VR.CS, "TFTest");
		// ----Image Boxes Sequence
		DicomElement ibxs2 = ds2.putSequence(0x720300);
		// ------Item
		DicomObject ibx2 = ibxs2.addDicomObject(new BasicDicomObject());
		// -------- Image Box Number
		ibx2.putInt(0x720302, VR.US, 1);
		// -------- Display Environment Spatial Position
		{
			// Upper right quarter; this set differs from set 1 only by its VOI type, TFTest.
			double[] lt = new double[4];
			lt[0] = 0.5;
			lt[1] = 0.0;
			lt[2] = 1.0;
			lt[3] = 0.5;
			ibx2.putDoubles(0x720108, VR.FD, lt);
		}
		// -------- Image Box Layout Type
		ibx2.putString(0x720304, VR.CS, "TILED");
		// -------- Image Box Tile Horizontal Dimension
		ibx2.putInt(0x720306, VR.US, 1);
		// -------- Image Box Tile Vertical Dimension
		ibx2.putInt(0x720308, VR.US, 1);
		
		// ---- Sorting Operations Sequence
		// ---- ----Along Axis
		{
			DicomElement sorts = ds2.putSequence(0x720600);
			DicomObject sort = sorts.addDicomObject(new BasicDicomObject());
			sort.putString(0x720602, VR.CS, "ALONG_AXIS");
			sort.putString(0x720604, VR.CS, "INCREASING");
		}
		
		// DISPLAY SET AXIAL
		// ----Item
		DicomObject dsAxial = dss.addDicomObject(new BasicDicomObject());
		// ---- Display Set Number
		dsAxial.putInt(0x720202, VR.US, 3);
		// ---- Display Set Presentation Group
		dsAxial.putInt(0x720204, VR.US, 1);
		// ---- Image Set Number
		dsAxial.putInt(0x720032, VR.US, 1);
		// ---- VOI Type
		dsAxial.putString(0x720702, VR.CS, "TFTest");
		// ----Image Boxes Sequence
		DicomElement ibxsAxial = dsAxial.putSequence(0x720300);
		// ------Item
		DicomObject ibxAxial = ibxsAxial.addDicomObject(new BasicDicomObject());
		// -------- Image Box Number
		ibxAxial.putInt(0x720302, VR.US, 1);
		// -------- Display Environment Spatial Position
		{
			// Lower left quarter, y from 0.5 to 1.0, for the axial MPR.
			double[] lt = new double[4];
			lt[0] = 0.0;
			lt[1] = 0.5;
			lt[2] = 0.5;
			lt[3] = 1.0;
			ibxAxial.putDoubles(0x720108, VR.FD, lt);
		}
		// -------- Image Box Layout Type
		ibxAxial.putString(0x720304, VR.CS, "PROCESSED");
		
		// ---- Reformatting Operation Type
		dsAxial.putString(0x720510, VR.CS, "MPR");
		// ---- Display Set Patient Orientation
		dsAxial.putStrings(0x720700, VR.CS, new String[] {"L", "P"});
		
		// DISPLAY SET VOLUME
		// ----Item
		DicomObject dsVol = dss.addDicomObject(new BasicDicomObject());
		// ---- Display Set Number
		dsVol.putInt(0x720202, VR.US, 4);
		// ---- Display Set Presentation Group
		dsVol.putInt(0x720204, VR.US, 1);
		// ---- Image Set Number
		dsVol.putInt(0x720032, VR.US, 1);
		// ---- VOI Type
		dsVol.putString(0x720702, VR.CS, "TFTestVS");
		// ----Image Boxes Sequence
		DicomElement ibxsVol = dsVol.putSequence(0x720300);
		// ------Item
		DicomObject ibxVol = ibxsVol.addDicomObject(new BasicDicomObject());
		// -------- Image Box Number
		ibxVol.putInt(0x720302, VR.US, 1);
		// -------- Display Environment Spatial Position
		{
			// Lower right quarter for the volume rendering, which uses its own VOI type, TFTestVS.
			double[] lt = new double[4];
			lt[0] = 0.5;
			lt[1] = 0.5;
			lt[2] = 1.0;
			lt[3] = 1.0;
			ibxVol.putDoubles(0x720108, VR.FD, lt);
		}
		// -------- Image Box Layout Type
		ibxVol.putString(0x720304, VR.CS, "PROCESSED");
		// ---- Reformatting Operation Type
		dsVol.putString(0x720510, VR.CS, "3D_RENDERING");
		// ---- Display Set Patient Orientation
		dsVol.putStrings(0x720700, VR.CS, new String[] {"L", "P"});
		// ---- 3D Rendering Type
		dsVol.putString(0x720520, VR.CS, "VOLUME");
		// ---- Sorting Operations Sequence
		// ---- ----Along Axis
		{
			// The 3D set also carries an along-axis increasing sort, which the MPR set does not.
			DicomElement sorts = dsVol.putSequence(0x720600);
			DicomObject sort = sorts.addDicomObject(new BasicDicomObject());
			sort.putString(0x720602, VR.CS, "ALONG_AXIS");
			sort.putString(0x720604, VR.CS, "INCREASING");
		}
		
		// Navigation Indicator Sequence
		DicomElement navi = hp.putSequence(0x720214);
		// -------- Item
		DicomObject n = navi.addDicomObject(new BasicDicomObject());
		// ---- Reference Display Sets
		n.putInts(0x720218, VR.US, new int[] {3});
		
		// Hanging Protocol User Group Name
		hp.putString(0x720010, VR.LO, "Development");
		
		// The navigation indicator points only at display set 3, the axial MPR.
		return hp;
	}
}
