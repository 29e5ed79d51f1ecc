/*
 * Builds a hanging-protocol DICOM object for NM images whose image type is WHOLE BODY. getHP
 * creates a new object on each call and keeps no state. The layout is two display sets in one
 * presentation group, shown side by side. It has no scrolling or navigation sequences. The private
 * top-level values are the same as in the tomography protocol.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ApplicationNMWholeBody implements IHangingProtocolProvider {

	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		// The protocol's own SOP Instance UID, with last component 1052.
		hp.putString(0x80018, VR.UI, "1.3.6.1.4.1.40771.1052");
		hp.putString(0x720002, VR.SH, "NM-WholeBody");
		hp.putString(0x720004, VR.LO, "Display Whole Body NM Images");
		hp.putString(0x720006, VR.CS, "MANUFACTURER");

		DicomElement defSeq = hp.putSequence(0x72000c);
		DicomObject otEntry = defSeq.addDicomObject(new BasicDicomObject());
		otEntry.putString(0x80060, VR.CS, "NM");
		DicomObject imEntry = defSeq.addDicomObject(new BasicDicomObject());
		// The image type criterion is "WHOLE BODY". The modality criterion above is the same NM as
		// in the tomography protocol.
		imEntry.putString(0x80008, VR.CS, "WHOLE BODY");

		DicomElement iss = hp.putSequence(0x720020);
		DicomObject is1 = iss.addDicomObject(new BasicDicomObject());

		// Three MATCH selectors, on (0008,0018), (0054,0010) and (0054,0020). The tomography
		// protocol adds a fourth, (0054,0050).
		DicomElement isss1 = is1.putSequence(0x720022);
		DicomObject sel11 = isss1.addDicomObject(new BasicDicomObject());
		sel11.putString(0x720024, VR.CS, "MATCH");
		sel11.putInt(0x720026, VR.AT, 0x80018);

		DicomObject sel12 = isss1.addDicomObject(new BasicDicomObject());
		sel12.putString(0x720024, VR.CS, "MATCH");
		sel12.putInt(0x720026, VR.AT, 0x540010);

		DicomObject sel13 = isss1.addDicomObject(new BasicDicomObject());
		sel13.putString(0x720024, VR.CS, "MATCH");
		sel13.putInt(0x720026, VR.AT, 0x540020);

		DicomElement dss = hp.putSequence(0x720200);
		DicomObject ds1 = dss.addDicomObject(new BasicDicomObject());
		ds1.putInt(0x720202, VR.US, 1); 
		ds1.putInt(0x720204, VR.US, 1); 
		ds1.putInt(0x720032, VR.US, 1);
		ds1.putString(0x720702, VR.CS, "Hot.Iron");
		
		DicomElement ibxs1 = ds1.putSequence(0x720300);
		DicomObject ibx1 = ibxs1.addDicomObject(new BasicDicomObject());
		ibx1.putInt(0x720302, VR.US, 1);
		// Set 1 covers x 0–0.5 and set 2 covers x 0.5–1, both spanning y 0–1. Together they form
		// the left and right halves of the unit square.
		ibx1.putDoubles(0x720108, VR.FD, new double[] { 0, 0, 0.5, 1 });
		ibx1.putString(0x720304, VR.CS, "TILED");
		// A 1×1 tile grid, so each half shows one image.
		ibx1.putInt(0x720306, VR.US, 1);
		ibx1.putInt(0x720308, VR.US, 1);
		
		// Sort by axis
		DicomElement sorts1 = ds1.putSequence(0x720600);
		DicomObject sort1 = sorts1.addDicomObject(new BasicDicomObject());
		sort1.putString(0x720602, VR.CS, "ALONG_AXIS");
		sort1.putString(0x720604, VR.CS, "INCREASING");
		
		DicomObject ds2 = dss.addDicomObject(new BasicDicomObject());
		ds2.putInt(0x720202, VR.US, 2); 
		ds2.putInt(0x720204, VR.US, 1); 
		ds2.putInt(0x720032, VR.US, 2);
		ds2.putString(0x720702, VR.CS, "Hot.Iron");
		
		DicomElement ibxs2 = ds2.putSequence(0x720300);
		DicomObject ibx2 = ibxs2.addDicomObject(new BasicDicomObject());
		ibx2.putInt(0x720302, VR.US, 2);
		ibx2.putDoubles(0x720108, VR.FD, new double[] { 0.5, 0, 1, 1 });
		ibx2.putString(0x720304, VR.CS, "TILED");
		ibx2.putInt(0x720306, VR.US, 1);
		ibx2.putInt(0x720308, VR.US, 1);
		
		// Sort by axis
		DicomElement sorts2 = ds2.putSequence(0x720600);
		DicomObject sort2 = sorts2.addDicomObject(new BasicDicomObject());
		sort2.putString(0x720602, VR.CS, "ALONG_AXIS");
		sort2.putString(0x720604, VR.CS, "INCREASING");
		
		// Private elements resolved under "DALVELIA-HANGING". The creator string must match the
		// one used when these elements are read.
		hp.putStrings(hp.resolveTag(0x950011, "DALVELIA-HANGING", true), VR.LO, new String[] { "maskeditor" } );
		hp.putStrings(hp.resolveTag(0x950012, "DALVELIA-HANGING", true), VR.LO, new String[] { "compare" } );
		// Hanging Protocol Creator (0072,0010).
		hp.putString(0x720010, VR.LO, "Patientservice");
		
		return hp;
	}

}
