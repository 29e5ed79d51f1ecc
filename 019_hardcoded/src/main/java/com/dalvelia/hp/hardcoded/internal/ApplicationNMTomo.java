/*
 * Builds a hanging-protocol DICOM object for NM images whose image type is TOMO. getHP creates a
 * new BasicDicomObject on each call and keeps no fields. It fills in, in this order:
 * identification, definition criteria, one image set with four MATCH selectors, and eight display
 * sets split into two presentation groups. It then adds synchronized scrolling, navigation items
 * with a private tool list, and private top-level values. The display set numbers 1 to 8 written
 * on the sets are the same numbers that the scrolling and navigation lists refer to.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

/**
 * Has a single method and no fields, so nothing carries over between calls and each caller can
 * change the returned object freely.
 */
public class ApplicationNMTomo implements IHangingProtocolProvider {

	/**
	 * Builds the tree from the top down. putSequence creates a sequence on its parent, and each
	 * addDicomObject appends an item, so the order of items in a sequence is the order of these
	 * calls. Display set numbers are plain literals, and the lists in (0072,0212) and (0072,0218)
	 * further down repeat them, so renumbering a display set means editing those lists as well.
	 */
	@Override
	public DicomObject getHP() {
		DicomObject hp = new BasicDicomObject();
		// The protocol's own SOP Instance UID. Each protocol class in this package uses a
		// different last component: here it is 1055, and the other classes use 1052, 1091 and
		// 1093.
		hp.putString(0x80018, VR.UI, "1.3.6.1.4.1.40771.1055");
		hp.putString(0x720002, VR.SH, "NM-Tomo");
		hp.putString(0x720004, VR.LO, "Display Tomo NM Images");
		// Hanging Protocol Level, set to MANUFACTURER.
		hp.putString(0x720006, VR.CS, "MANUFACTURER");

		// Two definition items: the first matches modality NM and the second matches image type
		// TOMO.
		DicomElement defSeq = hp.putSequence(0x72000c);
		DicomObject otEntry = defSeq.addDicomObject(new BasicDicomObject());
		otEntry.putString(0x80060, VR.CS, "NM");
		DicomObject imEntry = defSeq.addDicomObject(new BasicDicomObject());
		imEntry.putString(0x80008, VR.CS, "TOMO");

		DicomElement iss = hp.putSequence(0x720020);
		DicomObject is1 = iss.addDicomObject(new BasicDicomObject());

		// Each selector's attribute is written with VR AT through putInt, so the int is the tag
		// itself. For example, 0x80018 means (0008,0018). The other three selectors name
		// (0054,0010), (0054,0020) and (0054,0050).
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

		DicomObject sel14 = isss1.addDicomObject(new BasicDicomObject());
		sel14.putString(0x720024, VR.CS, "MATCH");
		sel14.putInt(0x720026, VR.AT, 0x540050);

		// Holds eight display sets. Sets 1–4 are presentation group 1 and sets 5–8 are
		// presentation group 2.
		DicomElement dss = hp.putSequence(0x720200);
		DicomObject ds1 = dss.addDicomObject(new BasicDicomObject());
		ds1.putInt(0x720202, VR.US, 1);
		ds1.putInt(0x720204, VR.US, 1);
		ds1.putInt(0x720032, VR.US, 1);
		// All eight display sets carry the same "Hot.Iron" string under (0072,0702), so changing
		// the colour means editing every set.
		ds1.putString(0x720702, VR.CS, "Hot.Iron");

		DicomElement ibxs1 = ds1.putSequence(0x720300);
		DicomObject ibx1 = ibxs1.addDicomObject(new BasicDicomObject());
		ibx1.putInt(0x720302, VR.US, 1);
		// Display Environment Spatial Position as four values, x1, y1, x2, y2, between 0 and 1.
		// Sets 1–4 all span x from 0 to 1 and step y by 0.25: 0–0.25, 0.25–0.5, 0.5–0.75 and
		// 0.75–1. The four bands meet without gaps.
		ibx1.putDoubles(0x720108, VR.FD, new double[] { 0, 0, 1, 0.25 });
		ibx1.putString(0x720304, VR.CS, "TILED");
		// Tile dimensions of 4 horizontal by 1 vertical, so each band of group 1 lays out four
		// images side by side in one row.
		ibx1.putInt(0x720306, VR.US, 4);
		ibx1.putInt(0x720308, VR.US, 1);

		// Sort for Tomo by axis
		DicomElement sorts1 = ds1.putSequence(0x720600);
		DicomObject sort1 = sorts1.addDicomObject(new BasicDicomObject());
		sort1.putString(0x720602, VR.CS, "ALONG_AXIS");
		sort1.putString(0x720604, VR.CS, "INCREASING");

		// Set 2 matches set 1 except for its display set number, its (0072,0032) value, its image
		// box number and its y band of 0.25–0.5.
		DicomObject ds2 = dss.addDicomObject(new BasicDicomObject());
		ds2.putInt(0x720202, VR.US, 2);
		ds2.putInt(0x720204, VR.US, 1);
		ds2.putInt(0x720032, VR.US, 2);
		ds2.putString(0x720702, VR.CS, "Hot.Iron");

		DicomElement ibxs2 = ds2.putSequence(0x720300);
		DicomObject ibx2 = ibxs2.addDicomObject(new BasicDicomObject());
		ibx2.putInt(0x720302, VR.US, 2);
		ibx2.putDoubles(0x720108, VR.FD, new double[] { 0, 0.25, 1, 0.5 });
		ibx2.putString(0x720304, VR.CS, "TILED");
		ibx2.putInt(0x720306, VR.US, 4);
		ibx2.putInt(0x720308, VR.US, 1);

		// Sort for Tomo by axis
		DicomElement sorts2 = ds2.putSequence(0x720600);
		DicomObject sort2 = sorts2.addDicomObject(new BasicDicomObject());
		sort2.putString(0x720602, VR.CS, "ALONG_AXIS");
		sort2.putString(0x720604, VR.CS, "INCREASING");

		// Set 3 follows the same pattern with the y band 0.5–0.75.
		DicomObject ds3 = dss.addDicomObject(new BasicDicomObject());
		ds3.putInt(0x720202, VR.US, 3);
		ds3.putInt(0x720204, VR.US, 1);
		ds3.putInt(0x720032, VR.US, 3);
		ds3.putString(0x720702, VR.CS, "Hot.Iron");

		DicomElement ibxs3 = ds3.putSequence(0x720300);
		DicomObject ibx3 = ibxs3.addDicomObject(new BasicDicomObject());
		ibx3.putInt(0x720302, VR.US, 3);
		ibx3.putDoubles(0x720108, VR.FD, new double[] { 0, 0.5, 1, 0.75 });
		ibx3.putString(0x720304, VR.CS, "TILED");
		ibx3.putInt(0x720306, VR.US, 4);
		ibx3.putInt(0x720308, VR.US, 1);

		// Sort for Tomo by axis
		DicomElement sorts3 = ds3.putSequence(0x720600);
		DicomObject sort3 = sorts3.addDicomObject(new BasicDicomObject());
		sort3.putString(0x720602, VR.CS, "ALONG_AXIS");
		sort3.putString(0x720604, VR.CS, "INCREASING");

		// Set 4 follows the same pattern with the y band 0.75–1, which completes group 1.
		DicomObject ds4 = dss.addDicomObject(new BasicDicomObject());
		ds4.putInt(0x720202, VR.US, 4);
		ds4.putInt(0x720204, VR.US, 1);
		ds4.putInt(0x720032, VR.US, 4);
		ds4.putString(0x720702, VR.CS, "Hot.Iron");

		DicomElement ibxs4 = ds4.putSequence(0x720300);
		DicomObject ibx4 = ibxs4.addDicomObject(new BasicDicomObject());
		ibx4.putInt(0x720302, VR.US, 4);
		ibx4.putDoubles(0x720108, VR.FD, new double[] { 0, 0.75, 1, 1 });
		ibx4.putString(0x720304, VR.CS, "TILED");
		ibx4.putInt(0x720306, VR.US, 4);
		ibx4.putInt(0x720308, VR.US, 1);

		// Sort for Tomo by axis
		DicomElement sorts4 = ds4.putSequence(0x720600);
		DicomObject sort4 = sorts4.addDicomObject(new BasicDicomObject());
		sort4.putString(0x720602, VR.CS, "ALONG_AXIS");
		sort4.putString(0x720604, VR.CS, "INCREASING");

		// setup cells for cine in presentation group 2
		DicomObject ds21 = dss.addDicomObject(new BasicDicomObject());
		ds21.putInt(0x720202, VR.US, 5); // idx
		ds21.putInt(0x720204, VR.US, 2); // presentation group
		ds21.putInt(0x720032, VR.US, 1);
		ds21.putString(0x720702, VR.CS, "Hot.Iron");
		// The "Cine" description appears only on the group 2 sets. None of sets 1–4 has a
		// (0072,0206) value.
		ds21.putString(0x720206, VR.LO, "Cine");

		DicomElement ibxs21 = ds21.putSequence(0x720300);
		DicomObject ibx21 = ibxs21.addDicomObject(new BasicDicomObject());
		ibx21.putInt(0x720302, VR.US, 1);
		// Group 2 splits the unit square into quadrants. Set 5 is 0–0.5 by 0–0.5, set 6 is 0.5–1
		// by 0–0.5, set 7 is 0–0.5 by 0.5–1, and set 8 is 0.5–1 by 0.5–1.
		ibx21.putDoubles(0x720108, VR.FD, new double[] { 0, 0, 0.5, 0.5 });
		ibx21.putString(0x720304, VR.CS, "TILED");
		// A 1×1 tile grid, so each quadrant holds one image, unlike the four tiles per band in
		// group 1.
		ibx21.putInt(0x720306, VR.US, 1);
		ibx21.putInt(0x720308, VR.US, 1);

		// Sort by axis
		DicomElement sorts21 = ds21.putSequence(0x720600);
		DicomObject sort21 = sorts21.addDicomObject(new BasicDicomObject());
		sort21.putString(0x720602, VR.CS, "ALONG_AXIS");
		sort21.putString(0x720604, VR.CS, "INCREASING");

		DicomObject ds22 = dss.addDicomObject(new BasicDicomObject());
		ds22.putInt(0x720202, VR.US, 6); // idx
		ds22.putInt(0x720204, VR.US, 2); // presentation group
		ds22.putInt(0x720032, VR.US, 2);
		ds22.putString(0x720702, VR.CS, "Hot.Iron");
		ds22.putString(0x720206, VR.LO, "Cine");

		DicomElement ibxs22 = ds22.putSequence(0x720300);
		DicomObject ibx22 = ibxs22.addDicomObject(new BasicDicomObject());
		ibx22.putInt(0x720302, VR.US, 1);
		ibx22.putDoubles(0x720108, VR.FD, new double[] { 0.5, 0, 1, 0.5 });
		ibx22.putString(0x720304, VR.CS, "TILED");
		ibx22.putInt(0x720306, VR.US, 1);
		ibx22.putInt(0x720308, VR.US, 1);

		// Sort by axis
		DicomElement sorts22 = ds22.putSequence(0x720600);
		DicomObject sort22 = sorts22.addDicomObject(new BasicDicomObject());
		sort22.putString(0x720602, VR.CS, "ALONG_AXIS");
		sort22.putString(0x720604, VR.CS, "INCREASING");

		DicomObject ds23 = dss.addDicomObject(new BasicDicomObject());
		ds23.putInt(0x720202, VR.US, 7); // idx
		ds23.putInt(0x720204, VR.US, 2); // presentation group
		ds23.putInt(0x720032, VR.US, 3);
		ds23.putString(0x720702, VR.CS, "Hot.Iron");
		ds23.putString(0x720206, VR.LO, "Cine");

		DicomElement ibxs23 = ds23.putSequence(0x720300);
		DicomObject ibx23 = ibxs23.addDicomObject(new BasicDicomObject());
		ibx23.putInt(0x720302, VR.US, 1);
		ibx23.putDoubles(0x720108, VR.FD, new double[] { 0, 0.5, 0.5, 1 });
		ibx23.putString(0x720304, VR.CS, "TILED");
		ibx23.putInt(0x720306, VR.US, 1);
		ibx23.putInt(0x720308, VR.US, 1);

		// Sort by axis
		DicomElement sorts23 = ds23.putSequence(0x720600);
		DicomObject sort23 = sorts23.addDicomObject(new BasicDicomObject());
		sort23.putString(0x720602, VR.CS, "ALONG_AXIS");
		sort23.putString(0x720604, VR.CS, "INCREASING");

		DicomObject ds24 = dss.addDicomObject(new BasicDicomObject());
		ds24.putInt(0x720202, VR.US, 8); // idx
		ds24.putInt(0x720204, VR.US, 2); // presentation group
		ds24.putInt(0x720032, VR.US, 4);
		ds24.putString(0x720702, VR.CS, "Hot.Iron");
		ds24.putString(0x720206, VR.LO, "Cine");

		DicomElement ibxs24 = ds24.putSequence(0x720300);
		DicomObject ibx24 = ibxs24.addDicomObject(new BasicDicomObject());
		// Image box number 4 here, while sets 5–7 use image box number 1.
		ibx24.putInt(0x720302, VR.US, 4);
		ibx24.putDoubles(0x720108, VR.FD, new double[] { 0.5, 0.5, 1, 1 });
		ibx24.putString(0x720304, VR.CS, "TILED");
		ibx24.putInt(0x720306, VR.US, 1);
		ibx24.putInt(0x720308, VR.US, 1);

		// Sort by axis
		DicomElement sorts24 = ds24.putSequence(0x720600);
		DicomObject sort24 = sorts24.addDicomObject(new BasicDicomObject());
		sort24.putString(0x720602, VR.CS, "ALONG_AXIS");
		sort24.putString(0x720604, VR.CS, "INCREASING");

		// Two Synchronized Scrolling items, one listing sets 1–4 and one listing sets 5–8, so the
		// sets are grouped by presentation group.
		DicomElement scs = hp.putSequence(0x720210);
		DicomObject scs1 = scs.addDicomObject(new BasicDicomObject());
		scs1.putInts(0x720212, VR.US, new int[] { 1, 2, 3, 4 });
		DicomObject scs2 = scs.addDicomObject(new BasicDicomObject());
		scs2.putInts(0x720212, VR.US, new int[] { 5, 6, 7, 8 });

		// Two navigation items: the first references sets 1–4 and the second references sets 5–8.
		// Each carries the same private list of five tool names.
		DicomElement navi = hp.putSequence(0x720214);
		DicomObject n1 = navi.addDicomObject(new BasicDicomObject());
		n1.putInts(0x720218, VR.US, new int[] { 1, 2, 3, 4 });
		// The private element is resolved under the creator "DALVELIA-HANGING" with reservation
		// on. That creator string must match wherever these tools are read back, or the list is
		// not found.
		n1.putStrings(n1.resolveTag(0x950021, "DALVELIA-HANGING", true), VR.CS,
				new String[] { "ZOOM", "PAN", "ROTATION_O", "RESET", "CINE" });
		// Mirrors n1 for the group 2 sets 5–8. resolveTag is called on n2 itself, so the private
		// creator block is reserved inside that item as well.
		DicomObject n2 = navi.addDicomObject(new BasicDicomObject());
		n2.putInts(0x720218, VR.US, new int[] { 5, 6, 7, 8 });
		n2.putStrings(n2.resolveTag(0x950021, "DALVELIA-HANGING", true), VR.CS,
				new String[] { "ZOOM", "PAN", "ROTATION_O", "RESET", "CINE" });

		// Private block offsets 0x11 and 0x12 are resolved on the top-level object. That reserves
		// the creator there separately from the blocks inside n1 and n2.
		hp.putStrings(hp.resolveTag(0x950011, "DALVELIA-HANGING", true), VR.LO, new String[] { "maskeditor" });
		hp.putStrings(hp.resolveTag(0x950012, "DALVELIA-HANGING", true), VR.LO, new String[] { "compare" });
		// Hanging Protocol Creator (0072,0010).
		hp.putString(0x720010, VR.LO, "Patientservice");

		return hp;
	}

}
