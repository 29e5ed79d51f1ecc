/*
 * Builds a fixed DICOM hanging protocol for mammography as an in-memory dcm4che object tree and
 * returns it through the provider interface. getHP fills the top-level attributes, then adds
 * modality definitions, four image sets selected by laterality and view code, and two time-based
 * selectors. It then adds sixteen display sets in three presentation groups, scrolling groups,
 * navigation entries and private characteristics. The two protected helpers give every display set
 * the same sort order and every image box the same one-by-one tiling, so changing either one
 * changes all sixteen. No field is kept, and each call builds a new tree.
 */
package com.dalvelia.hp.hardcoded.internal;

import com.dalvelia.hp.hardcoded.IHangingProtocolProvider;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

/**
 * Holds no state of its own. Subclasses can override sorting or tile, because both are protected
 * and getHP calls them for each display set.
 */
public class ApplicationMG implements IHangingProtocolProvider {

	/**
	 * Builds the tree from the top down: each putSequence creates an element and each
	 * addDicomObject appends an item to it, so the item order in a sequence follows the order of
	 * the calls. Display set numbers, image set numbers and the numbers in the scrolling and
	 * navigation lists refer to one another by value, so renumbering a set means editing every
	 * list that cites it.
	 */
	@Override
	public DicomObject getHP() {

		// One root object collects every attribute and sequence, and all nested items below hang
		// from it.
		DicomObject hp = new BasicDicomObject();

		// Standard top-level attributes: SOP Instance UID, protocol name (SH), description (LO)
		// and protocol level (CS).
		hp.putString(0x00080018, VR.UI, "1.3.6.1.4.1.40771.1080");
		hp.putString(0x00720002, VR.SH, "Mammography");
		hp.putString(0x00720004, VR.LO, "Mammography");
		hp.putString(0x00720006, VR.CS, "MANUFACTURER");

		// ### Section 1 ### Modality
		DicomElement defSeq = hp.putSequence(0x0072000C);
		// The definition sequence gets two items. This first item holds a two-valued modality, MG
		// and SR, written as one string with the backslash value separator.
		DicomObject mdEntry = defSeq.addDicomObject(new BasicDicomObject());
		mdEntry.putString(0x00080060, VR.CS, "MG\\SR");

		// The second definition item holds MG alone.
		DicomObject mgEntry = defSeq.addDicomObject(new BasicDicomObject());
		mgEntry.putString(0x00080060, VR.CS, "MG");

		// ### Section 2 ### Image Set
		DicomElement iss = hp.putSequence(0x00720020);
		// IS 1 RML
		DicomObject isRML = iss.addDicomObject(new BasicDicomObject());
		// Each image set holds one selector sequence. Every item in it is a MATCH rule on one
		// attribute, whose tag is stored as the AT value, and the expected value is given in the
		// VR named by the selector attribute VR element.
		DicomElement iRML = isRML.putSequence(0x00720022);
		DicomObject ilRML = iRML.addDicomObject(new BasicDicomObject());
		ilRML.putString(0x00720024, VR.CS, "MATCH");
		// The three CS rules test Image Laterality, Frame Laterality and Laterality in turn, each
		// against R for this set.
		ilRML.putInt(0x00720026, VR.AT, 0x00200062);
		ilRML.putString(0x00720050, VR.CS, "CS");
		ilRML.putString(0x00720062, VR.CS, "R");
		DicomObject ilRML2 = iRML.addDicomObject(new BasicDicomObject());
		ilRML2.putString(0x00720024, VR.CS, "MATCH");
		ilRML2.putInt(0x00720026, VR.AT, 0x00209072);
		ilRML2.putString(0x00720050, VR.CS, "CS");
		ilRML2.putString(0x00720062, VR.CS, "R");
		DicomObject ilRML3 = iRML.addDicomObject(new BasicDicomObject());
		ilRML3.putString(0x00720024, VR.CS, "MATCH");
		ilRML3.putInt(0x00720026, VR.AT, 0x00200060);
		ilRML3.putString(0x00720050, VR.CS, "CS");
		ilRML3.putString(0x00720062, VR.CS, "R");
		// The fourth rule matches the View Code Sequence by code value. Its VR is SQ, and the
		// accepted values sit in a nested selector code sequence rather than in a CS value.
		DicomObject poRML = iRML.addDicomObject(new BasicDicomObject());
		poRML.putString(0x00720024, VR.CS, "MATCH");
		poRML.putInt(0x00720026, VR.AT, 0x00540220);
		poRML.putString(0x00720050, VR.CS, "SQ");
		DicomElement vcRMLSeq = poRML.putSequence(0x00720080);
		DicomObject vcRML = new BasicDicomObject();
		// Both code values go into one multi-valued Code Value element inside a single item, not
		// into two items.
		vcRML.putStrings(0x00080100, VR.SH, new String[] { "R-10226", "R-10228" });
		vcRMLSeq.addDicomObject(vcRML);

		// IS 2 LML
		DicomObject isLML = iss.addDicomObject(new BasicDicomObject());
		DicomElement iLML = isLML.putSequence(0x00720022);
		DicomObject ilLML = iLML.addDicomObject(new BasicDicomObject());
		ilLML.putString(0x00720024, VR.CS, "MATCH");
		ilLML.putInt(0x00720026, VR.AT, 0x00200062);
		ilLML.putString(0x00720050, VR.CS, "CS");
		ilLML.putString(0x00720062, VR.CS, "L");
		DicomObject ilLML2 = iLML.addDicomObject(new BasicDicomObject());
		ilLML2.putString(0x00720024, VR.CS, "MATCH");
		ilLML2.putInt(0x00720026, VR.AT, 0x00209072);
		ilLML2.putString(0x00720050, VR.CS, "CS");
		ilLML2.putString(0x00720062, VR.CS, "L");
		DicomObject ilLML3 = iLML.addDicomObject(new BasicDicomObject());
		ilLML3.putString(0x00720024, VR.CS, "MATCH");
		ilLML3.putInt(0x00720026, VR.AT, 0x00200060);
		ilLML3.putString(0x00720050, VR.CS, "CS");
		ilLML3.putString(0x00720062, VR.CS, "L");
		DicomObject poLML = iLML.addDicomObject(new BasicDicomObject());
		poLML.putString(0x00720024, VR.CS, "MATCH");
		poLML.putInt(0x00720026, VR.AT, 0x00540220);
		poLML.putString(0x00720050, VR.CS, "SQ");
		DicomElement vcLMLSeq = poLML.putSequence(0x00720080);
		DicomObject vcLML = new BasicDicomObject();
		vcLML.putStrings(0x00080100, VR.SH, new String[] { "R-10226", "R-10228" });
		vcLMLSeq.addDicomObject(vcLML);

		// IS 3 RCC
		DicomObject isRCC = iss.addDicomObject(new BasicDicomObject());
		DicomElement iRCC = isRCC.putSequence(0x00720022);
		DicomObject ilRCC = iRCC.addDicomObject(new BasicDicomObject());
		ilRCC.putString(0x00720024, VR.CS, "MATCH");
		ilRCC.putInt(0x00720026, VR.AT, 0x00200062);
		ilRCC.putString(0x00720050, VR.CS, "CS");
		ilRCC.putString(0x00720062, VR.CS, "R");
		DicomObject ilRCC2 = iRCC.addDicomObject(new BasicDicomObject());
		ilRCC2.putString(0x00720024, VR.CS, "MATCH");
		ilRCC2.putInt(0x00720026, VR.AT, 0x00209072);
		ilRCC2.putString(0x00720050, VR.CS, "CS");
		ilRCC2.putString(0x00720062, VR.CS, "R");
		DicomObject ilRCC3 = iRCC.addDicomObject(new BasicDicomObject());
		ilRCC3.putString(0x00720024, VR.CS, "MATCH");
		ilRCC3.putInt(0x00720026, VR.AT, 0x00200060);
		ilRCC3.putString(0x00720050, VR.CS, "CS");
		ilRCC3.putString(0x00720062, VR.CS, "R");
		DicomObject poRCC = iRCC.addDicomObject(new BasicDicomObject());
		poRCC.putString(0x00720024, VR.CS, "MATCH");
		poRCC.putInt(0x00720026, VR.AT, 0x00540220);
		poRCC.putString(0x00720050, VR.CS, "SQ");
		DicomElement vcRCCSeq = poRCC.putSequence(0x00720080);
		DicomObject vcRCC = new BasicDicomObject();
		// The CC sets accept seven view code values where the MLO sets accept two, and the LCC set
		// below repeats the same seven.
		vcRCC.putStrings(0x00080100, VR.SH, new String[] { "R-10242", "R-10244", "R-1024A", "Y-X1770", "R-1024B", "Y-X1771", "R-102D2" });
		vcRCCSeq.addDicomObject(vcRCC);

		// IS 4 LCC
		DicomObject isLCC = iss.addDicomObject(new BasicDicomObject());
		DicomElement iLCC = isLCC.putSequence(0x00720022);
		DicomObject ilLCC = iLCC.addDicomObject(new BasicDicomObject());
		ilLCC.putString(0x00720024, VR.CS, "MATCH");
		ilLCC.putInt(0x00720026, VR.AT, 0x00200062);
		ilLCC.putString(0x00720050, VR.CS, "CS");
		// Unlike the other three sets, the LCC image laterality rule carries two values, L and B,
		// while its frame laterality and laterality rules keep L alone.
		ilLCC.putString(0x00720062, VR.CS, "L\\B");
		DicomObject ilLCC2 = iLCC.addDicomObject(new BasicDicomObject());
		ilLCC2.putString(0x00720024, VR.CS, "MATCH");
		ilLCC2.putInt(0x00720026, VR.AT, 0x00209072);
		ilLCC2.putString(0x00720050, VR.CS, "CS");
		ilLCC2.putString(0x00720062, VR.CS, "L");
		DicomObject ilLCC3 = iLCC.addDicomObject(new BasicDicomObject());
		ilLCC3.putString(0x00720024, VR.CS, "MATCH");
		ilLCC3.putInt(0x00720026, VR.AT, 0x00200060);
		ilLCC3.putString(0x00720050, VR.CS, "CS");
		ilLCC3.putString(0x00720062, VR.CS, "L");
		DicomObject poLCC = iLCC.addDicomObject(new BasicDicomObject());
		poLCC.putString(0x00720024, VR.CS, "MATCH");
		poLCC.putInt(0x00720026, VR.AT, 0x00540220);
		poLCC.putString(0x00720050, VR.CS, "SQ");
		DicomElement vcLCCSeq = poLCC.putSequence(0x00720080);
		DicomObject vcLCC = new BasicDicomObject();
		vcLCC.putStrings(0x00080100, VR.SH, new String[] { "R-10242", "R-10244", "R-1024A", "Y-X1770", "R-1024B", "Y-X1771", "R-102D2" });
		vcLCCSeq.addDicomObject(vcLCC);

		// ### Section 3 ### Time based Image Set Selector
		DicomElement tbiss = hp.putSequence(0x00720030);
		// Two time-based selectors are defined. Number 1 is a relative time of 0 to 0 minutes
		// labelled current, and number 2 below is an abstract prior labelled prior.
		DicomObject cur = tbiss.addDicomObject(new BasicDicomObject());
		cur.putInt(0x00720032, VR.US, 1);
		cur.putString(0x00720034, VR.CS, "RELATIVE_TIME");
		cur.putInts(0x00720038, VR.US, new int[] { 0, 0 });
		cur.putString(0x0072003A, VR.CS, "MINUTES");
		cur.putString(0x00720040, VR.LO, "Current Study");

		DicomObject pri = tbiss.addDicomObject(new BasicDicomObject());
		pri.putInt(0x00720032, VR.US, 2);
		pri.putString(0x00720034, VR.CS, "ABSTRACT_PRIOR");
		// The abstract prior value is written as a signed short pair, 1 and 1, and carries no
		// relative time or units.
		pri.putInts(0x0072003C, VR.SS, new int[] { 1, 1 });
		pri.putString(0x00720040, VR.LO, "Prior Study");

		// ### Section 4 ### Display Set
		DicomElement dss = hp.putSequence(0x00720200);

		// DS 1 RMLP1
		DicomObject dsCuRML = dss.addDicomObject(new BasicDicomObject());
		// Display sets that share a presentation group number are laid out together. Group 1 holds
		// display sets 1 to 8, each with its own image set number 1 to 8; group 2 holds 9 to 12
		// and group 3 holds 13 to 16.
		dsCuRML.putInt(0x00720202, VR.US, 1);
		dsCuRML.putInt(0x00720204, VR.US, 1);
		dsCuRML.putInt(0x00720032, VR.US, 1);
		// In the patient orientation pair, right-breast sets put P first and left-breast sets put
		// A, with F for MLO and L or R for CC, so each right and left pair is mirrored. Horizontal
		// justification places right-breast images toward the right and left-breast images toward
		// the left.
		dsCuRML.putStrings(0x00720700, VR.CS, new String[] { "P", "F" });
		dsCuRML.putString(0x00720717, VR.CS, "RIGHT");
		// Adds the shared three-step sort order to this display set, as it does for all sixteen.
		sorting(dsCuRML);
		DicomElement ibxsCuRML = dsCuRML.putSequence(0x00720300);
		DicomObject ibxCuRML = ibxsCuRML.addDicomObject(new BasicDicomObject());
		ibxCuRML.putInt(0x00720302, VR.US, 1);
		// The four values are x1, y1, x2, y2 in the 0 to 1 range of the display. In group 1 each
		// box spans a quarter of the width, here x 0.0 to 0.25. The current sets 1 to 4 share the
		// y band 0.0 to 0.5, and the prior sets 5 to 8 use the same x steps with y from 0.5 to
		// 1.0.
		ibxCuRML.putDoubles(0x00720108, VR.FD, new double[] { 0.0, 0.0, 0.25, 0.5 });
		tile(ibxCuRML);

		// DS 2 LMLP1
		DicomObject dsCuLML = dss.addDicomObject(new BasicDicomObject());
		dsCuLML.putInt(0x00720202, VR.US, 2);
		dsCuLML.putInt(0x00720204, VR.US, 1);
		dsCuLML.putInt(0x00720032, VR.US, 2);
		dsCuLML.putStrings(0x00720700, VR.CS, new String[] { "A", "F" });
		dsCuLML.putString(0x00720717, VR.CS, "LEFT");
		sorting(dsCuLML);
		DicomElement ibxsCuLML = dsCuLML.putSequence(0x00720300);
		DicomObject ibxCuLML = ibxsCuLML.addDicomObject(new BasicDicomObject());
		ibxCuLML.putInt(0x00720302, VR.US, 1);
		ibxCuLML.putDoubles(0x00720108, VR.FD, new double[] { 0.25, 0.0, 0.5, 0.5 });
		tile(ibxCuLML);

		// DS 3 RCCP1
		DicomObject dsCuRCC = dss.addDicomObject(new BasicDicomObject());
		dsCuRCC.putInt(0x00720202, VR.US, 3);
		dsCuRCC.putInt(0x00720204, VR.US, 1);
		dsCuRCC.putInt(0x00720032, VR.US, 3);
		dsCuRCC.putStrings(0x00720700, VR.CS, new String[] { "P", "L" });
		dsCuRCC.putString(0x00720717, VR.CS, "RIGHT");
		sorting(dsCuRCC);
		DicomElement ibxsCuRCC = dsCuRCC.putSequence(0x00720300);
		DicomObject ibxCuRCC = ibxsCuRCC.addDicomObject(new BasicDicomObject());
		ibxCuRCC.putInt(0x00720302, VR.US, 1);
		ibxCuRCC.putDoubles(0x00720108, VR.FD, new double[] { 0.5, 0.0, 0.75, 0.5 });
		tile(ibxCuRCC);

		// DS 4 LCCP1
		DicomObject dsCuLCC = dss.addDicomObject(new BasicDicomObject());
		dsCuLCC.putInt(0x00720202, VR.US, 4);
		dsCuLCC.putInt(0x00720204, VR.US, 1);
		dsCuLCC.putInt(0x00720032, VR.US, 4);
		dsCuLCC.putStrings(0x00720700, VR.CS, new String[] { "A", "R" });
		dsCuLCC.putString(0x00720717, VR.CS, "LEFT");
		sorting(dsCuLCC);
		DicomElement ibxsCuLCC = dsCuLCC.putSequence(0x00720300);
		DicomObject ibxCuLCC = ibxsCuLCC.addDicomObject(new BasicDicomObject());
		ibxCuLCC.putInt(0x00720302, VR.US, 1);
		ibxCuLCC.putDoubles(0x00720108, VR.FD, new double[] { 0.75, 0.0, 1.0, 0.5 });
		tile(ibxCuLCC);

		// DS 5 RMLP2
		DicomObject dsPrRML = dss.addDicomObject(new BasicDicomObject());
		// Prior counterpart of display set 1: same orientation and justification, image set number
		// 5, and the second y band.
		dsPrRML.putInt(0x00720202, VR.US, 5);
		dsPrRML.putInt(0x00720204, VR.US, 1);
		dsPrRML.putInt(0x00720032, VR.US, 5);
		dsPrRML.putStrings(0x00720700, VR.CS, new String[] { "P", "F" });
		dsPrRML.putString(0x00720717, VR.CS, "RIGHT");
		sorting(dsPrRML);
		DicomElement ibxsPrRML = dsPrRML.putSequence(0x00720300);
		DicomObject ibxPrRML = ibxsPrRML.addDicomObject(new BasicDicomObject());
		ibxPrRML.putInt(0x00720302, VR.US, 1);
		ibxPrRML.putDoubles(0x00720108, VR.FD, new double[] { 0.0, 0.5, 0.25, 1.0 });
		tile(ibxPrRML);

		// DS 6 LMLP2
		DicomObject dsPrLML = dss.addDicomObject(new BasicDicomObject());
		dsPrLML.putInt(0x00720202, VR.US, 6);
		dsPrLML.putInt(0x00720204, VR.US, 1);
		dsPrLML.putInt(0x00720032, VR.US, 6);
		dsPrLML.putStrings(0x00720700, VR.CS, new String[] { "A", "F" });
		dsPrLML.putString(0x00720717, VR.CS, "LEFT");
		sorting(dsPrLML);
		DicomElement ibxsPrLML = dsPrLML.putSequence(0x00720300);
		DicomObject ibxPrLML = ibxsPrLML.addDicomObject(new BasicDicomObject());
		ibxPrLML.putInt(0x00720302, VR.US, 1);
		ibxPrLML.putDoubles(0x00720108, VR.FD, new double[] { 0.25, 0.5, 0.5, 1.0 });
		tile(ibxPrLML);

		// DS 7 RCCP2
		DicomObject dsPrRCC = dss.addDicomObject(new BasicDicomObject());
		dsPrRCC.putInt(0x00720202, VR.US, 7);
		dsPrRCC.putInt(0x00720204, VR.US, 1);
		dsPrRCC.putInt(0x00720032, VR.US, 7);
		dsPrRCC.putStrings(0x00720700, VR.CS, new String[] { "P", "L" });
		dsPrRCC.putString(0x00720717, VR.CS, "RIGHT");
		sorting(dsPrRCC);
		DicomElement ibxsPrRCC = dsPrRCC.putSequence(0x00720300);
		DicomObject ibxPrRCC = ibxsPrRCC.addDicomObject(new BasicDicomObject());
		ibxPrRCC.putInt(0x00720302, VR.US, 1);
		ibxPrRCC.putDoubles(0x00720108, VR.FD, new double[] { 0.5, 0.5, 0.75, 1.0 });
		tile(ibxPrRCC);

		// DS 8 LCCP2
		DicomObject dsPrLCC = dss.addDicomObject(new BasicDicomObject());
		dsPrLCC.putInt(0x00720202, VR.US, 8);
		dsPrLCC.putInt(0x00720204, VR.US, 1);
		dsPrLCC.putInt(0x00720032, VR.US, 8);
		dsPrLCC.putStrings(0x00720700, VR.CS, new String[] { "A", "R" });
		dsPrLCC.putString(0x00720717, VR.CS, "LEFT");
		sorting(dsPrLCC);
		DicomElement ibxsPrLCC = dsPrLCC.putSequence(0x00720300);
		DicomObject ibxPrLCC = ibxsPrLCC.addDicomObject(new BasicDicomObject());
		ibxPrLCC.putInt(0x00720302, VR.US, 1);
		ibxPrLCC.putDoubles(0x00720108, VR.FD, new double[] { 0.75, 0.5, 1.0, 1.0 });
		tile(ibxPrLCC);

		// DS 9 RMLP1
		DicomObject dsCuRML1 = dss.addDicomObject(new BasicDicomObject());
		// Group 2 repeats the MLO views at half width. Display set 9 reuses image set 1, the same
		// images as display set 1, in the box from x 0.0 to 0.5, and display sets 10 to 12 follow
		// with image sets 2, 5 and 6.
		dsCuRML1.putInt(0x00720202, VR.US, 9);
		dsCuRML1.putInt(0x00720204, VR.US, 2);
		dsCuRML1.putInt(0x00720032, VR.US, 1);
		dsCuRML1.putStrings(0x00720700, VR.CS, new String[] { "P", "F" });
		dsCuRML1.putString(0x00720717, VR.CS, "RIGHT");
		sorting(dsCuRML1);
		DicomElement ibxsCuRML1 = dsCuRML1.putSequence(0x00720300);
		DicomObject ibxCuRML1 = ibxsCuRML1.addDicomObject(new BasicDicomObject());
		ibxCuRML1.putInt(0x00720302, VR.US, 1);
		ibxCuRML1.putDoubles(0x00720108, VR.FD, new double[] { 0.0, 0.0, 0.5, 0.5 });
		tile(ibxCuRML1);

		// DS 10 LMLP1
		DicomObject dsCuLML1 = dss.addDicomObject(new BasicDicomObject());
		dsCuLML1.putInt(0x00720202, VR.US, 10);
		dsCuLML1.putInt(0x00720204, VR.US, 2);
		dsCuLML1.putInt(0x00720032, VR.US, 2);
		dsCuLML1.putStrings(0x00720700, VR.CS, new String[] { "A", "F" });
		dsCuLML1.putString(0x00720717, VR.CS, "LEFT");
		sorting(dsCuLML1);
		DicomElement ibxsCuLML1 = dsCuLML1.putSequence(0x00720300);
		DicomObject ibxCuLML1 = ibxsCuLML1.addDicomObject(new BasicDicomObject());
		ibxCuLML1.putInt(0x00720302, VR.US, 1);
		ibxCuLML1.putDoubles(0x00720108, VR.FD, new double[] { 0.5, 0.0, 1.0, 0.5 });
		tile(ibxCuLML1);

		// DS 11 RMLP2
		DicomObject dsPrRML1 = dss.addDicomObject(new BasicDicomObject());
		dsPrRML1.putInt(0x00720202, VR.US, 11);
		dsPrRML1.putInt(0x00720204, VR.US, 2);
		dsPrRML1.putInt(0x00720032, VR.US, 5);
		dsPrRML1.putStrings(0x00720700, VR.CS, new String[] { "P", "F" });
		dsPrRML1.putString(0x00720717, VR.CS, "RIGHT");
		sorting(dsPrRML1);
		DicomElement ibxsPrRML1 = dsPrRML1.putSequence(0x00720300);
		DicomObject ibxPrRML1 = ibxsPrRML1.addDicomObject(new BasicDicomObject());
		ibxPrRML1.putInt(0x00720302, VR.US, 1);
		ibxPrRML1.putDoubles(0x00720108, VR.FD, new double[] { 0.0, 0.5, 0.5, 1.0 });
		tile(ibxPrRML1);

		// DS 12 LMLP2
		DicomObject dsPrLML1 = dss.addDicomObject(new BasicDicomObject());
		dsPrLML1.putInt(0x00720202, VR.US, 12);
		dsPrLML1.putInt(0x00720204, VR.US, 2);
		dsPrLML1.putInt(0x00720032, VR.US, 6);
		dsPrLML1.putStrings(0x00720700, VR.CS, new String[] { "A", "F" });
		dsPrLML1.putString(0x00720717, VR.CS, "LEFT");
		sorting(dsPrLML1);
		DicomElement ibxsPrLML1 = dsPrLML1.putSequence(0x00720300);
		DicomObject ibxPrLML1 = ibxsPrLML1.addDicomObject(new BasicDicomObject());
		ibxPrLML1.putInt(0x00720302, VR.US, 1);
		ibxPrLML1.putDoubles(0x00720108, VR.FD, new double[] { 0.5, 0.5, 1.0, 1.0 });
		tile(ibxPrLML1);

		// DS 13 RCCP1
		DicomObject dsCuRCC1 = dss.addDicomObject(new BasicDicomObject());
		// Group 3 does the same for the CC views. Display sets 13 to 16 reuse image sets 3, 4, 7
		// and 8 in the same four half-size boxes as group 2.
		dsCuRCC1.putInt(0x00720202, VR.US, 13);
		dsCuRCC1.putInt(0x00720204, VR.US, 3);
		dsCuRCC1.putInt(0x00720032, VR.US, 3);
		dsCuRCC1.putStrings(0x00720700, VR.CS, new String[] { "P", "L" });
		dsCuRCC1.putString(0x00720717, VR.CS, "RIGHT");
		sorting(dsCuRCC1);
		DicomElement ibxsCuRCC1 = dsCuRCC1.putSequence(0x00720300);
		DicomObject ibxCuRCC1 = ibxsCuRCC1.addDicomObject(new BasicDicomObject());
		ibxCuRCC1.putInt(0x00720302, VR.US, 1);
		ibxCuRCC1.putDoubles(0x00720108, VR.FD, new double[] { 0.0, 0.0, 0.5, 0.5 });
		tile(ibxCuRCC1);

		// DS 14 LCCP1
		DicomObject dsCuLCC1 = dss.addDicomObject(new BasicDicomObject());
		dsCuLCC1.putInt(0x00720202, VR.US, 14);
		dsCuLCC1.putInt(0x00720204, VR.US, 3);
		dsCuLCC1.putInt(0x00720032, VR.US, 4);
		dsCuLCC1.putStrings(0x00720700, VR.CS, new String[] { "A", "R" });
		dsCuLCC1.putString(0x00720717, VR.CS, "LEFT");
		sorting(dsCuLCC1);
		DicomElement ibxsCuLCC1 = dsCuLCC1.putSequence(0x00720300);
		DicomObject ibxCuLCC1 = ibxsCuLCC1.addDicomObject(new BasicDicomObject());
		ibxCuLCC1.putInt(0x00720302, VR.US, 1);
		ibxCuLCC1.putDoubles(0x00720108, VR.FD, new double[] { 0.5, 0.0, 1.0, 0.5 });
		tile(ibxCuLCC1);

		// DS 15 RCCP2
		DicomObject dsPrRCC1 = dss.addDicomObject(new BasicDicomObject());
		dsPrRCC1.putInt(0x00720202, VR.US, 15);
		dsPrRCC1.putInt(0x00720204, VR.US, 3);
		dsPrRCC1.putInt(0x00720032, VR.US, 7);
		dsPrRCC1.putStrings(0x00720700, VR.CS, new String[] { "P", "L" });
		dsPrRCC1.putString(0x00720717, VR.CS, "RIGHT");
		sorting(dsPrRCC1);
		DicomElement ibxsPrRCC1 = dsPrRCC1.putSequence(0x00720300);
		DicomObject ibxPrRCC1 = ibxsPrRCC1.addDicomObject(new BasicDicomObject());
		ibxPrRCC1.putInt(0x00720302, VR.US, 1);
		ibxPrRCC1.putDoubles(0x00720108, VR.FD, new double[] { 0.0, 0.5, 0.5, 1.0 });
		tile(ibxPrRCC1);

		// DS 16 LCCP2
		DicomObject dsPrLCC1 = dss.addDicomObject(new BasicDicomObject());
		dsPrLCC1.putInt(0x00720202, VR.US, 16);
		dsPrLCC1.putInt(0x00720204, VR.US, 3);
		dsPrLCC1.putInt(0x00720032, VR.US, 8);
		dsPrLCC1.putStrings(0x00720700, VR.CS, new String[] { "A", "R" });
		dsPrLCC1.putString(0x00720717, VR.CS, "LEFT");
		sorting(dsPrLCC1);
		DicomElement ibxsPrLCC1 = dsPrLCC1.putSequence(0x00720300);
		DicomObject ibxPrLCC1 = ibxsPrLCC1.addDicomObject(new BasicDicomObject());
		ibxPrLCC1.putInt(0x00720302, VR.US, 1);
		ibxPrLCC1.putDoubles(0x00720108, VR.FD, new double[] { 0.5, 0.5, 1.0, 1.0 });
		tile(ibxPrLCC1);

		// ### Section 5 ### Layout and Screen
		hp.putString(0x00720208, VR.CS, "ADAPT_LAYOUT");

		// Scrolling groups pair display sets 1-2, 3-4 and so on up to 15-16. Each pair is the
		// right and left breast of the same view and time, so scrolling one set scrolls its
		// partner.
		DicomElement scs = hp.putSequence(0x00720210);
		DicomObject scs1 = scs.addDicomObject(new BasicDicomObject());
		scs1.putInts(0x00720212, VR.US, new int[] { 1, 2 });
		DicomObject scs2 = scs.addDicomObject(new BasicDicomObject());
		scs2.putInts(0x00720212, VR.US, new int[] { 3, 4 });
		DicomObject scs3 = scs.addDicomObject(new BasicDicomObject());
		scs3.putInts(0x00720212, VR.US, new int[] { 5, 6 });
		DicomObject scs4 = scs.addDicomObject(new BasicDicomObject());
		scs4.putInts(0x00720212, VR.US, new int[] { 7, 8 });
		DicomObject scs5 = scs.addDicomObject(new BasicDicomObject());
		scs5.putInts(0x00720212, VR.US, new int[] { 9, 10 });
		DicomObject scs6 = scs.addDicomObject(new BasicDicomObject());
		scs6.putInts(0x00720212, VR.US, new int[] { 11, 12 });
		DicomObject scs7 = scs.addDicomObject(new BasicDicomObject());
		scs7.putInts(0x00720212, VR.US, new int[] { 13, 14 });
		DicomObject scs8 = scs.addDicomObject(new BasicDicomObject());
		scs8.putInts(0x00720212, VR.US, new int[] { 15, 16 });

		// ### Section 6 ### Scrolling and Navigation
		DicomElement navi = hp.putSequence(0x00720214);

		// Scale to fit for all display sets
		DicomObject n1 = navi.addDicomObject(new BasicDicomObject());
		// Private tags are resolved against the creator DALVELIA-HANGING. Passing true reserves
		// the private block if it is not yet present, so the element number depends on the
		// creator, not on a fixed group offset. The same creator string must be used everywhere or
		// the entries fall into separate blocks.
		n1.putInts(n1.resolveTag(0x00950023, "DALVELIA-HANGING", true), VR.US, new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		// This item's action list is img.scaletofit alone. Unlike the items below, it lists its 16
		// display sets in the private element resolved from 0x00950023, not in the standard
		// 0x00720218.
		n1.putStrings(n1.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "img.scaletofit" });
		
		//DS 1-8 - Trafo einzeln
		DicomObject n2 = navi.addDicomObject(new BasicDicomObject());
		// Each of the next four items lists one right and left pair of group 1 with the same four
		// actions. resolveTag is called on the item itself, so the private creator is reserved
		// inside that item and not on the root.
		n2.putInts(0x00720218, VR.US, new int[] { 1, 2 });
		n2.putStrings(n2.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "trafo.img.zoom", "trafo.img.trans", "ROTATION_O", "RESET" });
		DicomObject n3 = navi.addDicomObject(new BasicDicomObject());
		n3.putInts(0x00720218, VR.US, new int[] { 3, 4 });
		n3.putStrings(n3.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "trafo.img.zoom", "trafo.img.trans", "ROTATION_O", "RESET" });
		DicomObject n4 = navi.addDicomObject(new BasicDicomObject());
		n4.putInts(0x00720218, VR.US, new int[] { 5, 6 });
		n4.putStrings(n4.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "trafo.img.zoom", "trafo.img.trans", "ROTATION_O", "RESET" });
		DicomObject n5 = navi.addDicomObject(new BasicDicomObject());
		n5.putInts(0x00720218, VR.US, new int[] { 7, 8 });
		n5.putStrings(n5.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "trafo.img.zoom", "trafo.img.trans", "ROTATION_O", "RESET" });
		//DS 1-8 - Windowing
		DicomObject a1 = navi.addDicomObject(new BasicDicomObject());
		// One item lists all eight group 1 sets with WINDOWING, wider than the pairs above it.
		a1.putInts(0x00720218, VR.US, new int[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		a1.putStrings(a1.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "WINDOWING" });
		
		//DS 9-16 - Trafo einzeln
		DicomObject n6 = navi.addDicomObject(new BasicDicomObject());
		// Groups 2 and 3 follow the same pattern: the pairs 9-10 through 15-16, then one WINDOWING
		// item for display sets 9 to 16.
		n6.putInts(0x00720218, VR.US, new int[] { 9, 10 });
		n6.putStrings(n6.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "trafo.img.zoom", "trafo.img.trans", "ROTATION_O", "RESET" });
		DicomObject n7 = navi.addDicomObject(new BasicDicomObject());
		n7.putInts(0x00720218, VR.US, new int[] { 11, 12 });
		n7.putStrings(n7.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "trafo.img.zoom", "trafo.img.trans", "ROTATION_O", "RESET" });
		DicomObject n8 = navi.addDicomObject(new BasicDicomObject());
		n8.putInts(0x00720218, VR.US, new int[] { 13, 14 });
		n8.putStrings(n8.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "trafo.img.zoom", "trafo.img.trans", "ROTATION_O", "RESET" });
		DicomObject n9 = navi.addDicomObject(new BasicDicomObject());
		n9.putInts(0x00720218, VR.US, new int[] { 15, 16 });
		n9.putStrings(n9.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "trafo.img.zoom", "trafo.img.trans", "ROTATION_O", "RESET" });
		//DS 9-16 - Windowing
		DicomObject a2 = navi.addDicomObject(new BasicDicomObject());
		a2.putInts(0x00720218, VR.US, new int[] { 9, 10, 11, 12, 13, 14, 15, 16 });
		a2.putStrings(a2.resolveTag(0x00950021, "DALVELIA-HANGING", true), VR.CS, new String[] { "WINDOWING" });

		// ### Section 7 ### Characteristics
		hp.putStrings(hp.resolveTag(0x00950011, "DALVELIA-HANGING", true), VR.LO, new String[] { "maskeditor", "capture" });
		hp.putStrings(hp.resolveTag(0x00950012, "DALVELIA-HANGING", true), VR.LO, new String[] { "compare" });
		
		// Standard user group name of the protocol.
		hp.putString(0x00720010, VR.LO, "Patientservice");
				
		// Returns the new tree. Nothing in this class keeps a reference to it, so each caller gets
		// its own.
		return hp;
	}

	/**
	 * Adds three sort operations to the given display set, in item order. The first two sort by
	 * Content Date, then Content Time, both decreasing on value number 1, and the third sorts
	 * along the image axis, increasing. For example, with dates 20200102 and 20200101 the 20200102
	 * image comes first, and images with the same date fall through to time, then to axis
	 * position.
	 */
	protected void sorting(DicomObject ds) {
		DicomElement sorts = ds.putSequence(0x00720600);
		DicomObject sort1 = sorts.addDicomObject(new BasicDicomObject());
		sort1.putInt(0x00720026, VR.AT, 0x00080023);
		sort1.putInt(0x00720028, VR.US, 1);
		sort1.putString(0x00720604, VR.CS, "DECREASING");
		DicomObject sort2 = sorts.addDicomObject(new BasicDicomObject());
		sort2.putInt(0x00720026, VR.AT, 0x00080033);
		sort2.putInt(0x00720028, VR.US, 1);
		sort2.putString(0x00720604, VR.CS, "DECREASING");
		DicomObject sort3 = sorts.addDicomObject(new BasicDicomObject());
		// This operation has no selector attribute; the sort-by category ALONG_AXIS takes the
		// place of a tag.
		sort3.putString(0x00720602, VR.CS, "ALONG_AXIS");
		sort3.putString(0x00720604, VR.CS, "INCREASING");
	}

	/**
	 * Marks an image box as TILED with one tile across and one down, so each box shows a single
	 * image at a time. getHP calls it once for every image box.
	 */
	protected void tile(DicomObject ibx) {
		ibx.putString(0x00720304, VR.CS, "TILED");
		ibx.putInt(0x00720306, VR.US, 1);
		ibx.putInt(0x00720308, VR.US, 1);
	}
}
