/*
 * Builds a DICOM object from image-box descriptions, with one image set and one display set per
 * box. The constructor fills fixed header values with a fresh UID and creates the sequences that
 * later calls append to. Each addStructuredDisplayImageBox call adds an image set that selects the
 * box's referenced instances and a display set that copies the box's layout. A NavigInfo entry is
 * recorded in step with each display set, and it carries a position only for tiled boxes.
 */
package com.dalvelia.data.internal;

import com.dalvelia.utils.IntHashtable;

import java.util.ArrayList;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;

public class StructuredDisplayHP {

	private DicomObject hp;
	private DicomElement iss;
	private DicomElement dss;
	private ArrayList<NavigInfo> navigInfos = new ArrayList<NavigInfo>();

	public StructuredDisplayHP() {
		hp = new BasicDicomObject();
		// A new UID is generated per instance, so two objects built here never share this value.
		hp.putString(524312, VR.UI, UIDUtils.createUID());
		hp.putString(7471120, VR.LO, "Patientservice");
		hp
				.putString(7471106, VR.SH,
						"StructuredDisplay");
		hp.putString(7471108, VR.LO,
				"StructuredDisplay");
		hp.putString(7471110,
				VR.CS, "MANUFACTURER");
		// This sequence is created empty and no method of this class fills it.
		hp.putSequence(7471116);
		iss = hp
				.putSequence(7471136);
		dss = hp
				.putSequence(7471616);
	}

	public DicomObject getDicomObject() {
		return hp;
	}

	public void addStructuredDisplayImageBox(DicomObject imgBox, IntHashtable<int[]> syncLookup) {
		// The number is 1-based, so the first box gets 1 and the third gets 3; because both
		// sequences grow together, the display set number always equals its image set number.
		int index = iss.countItems() + 1;
		addImageSet(index, imgBox);
		addDisplaySet(index, imgBox, syncLookup);
	}

	private void addImageSet(int index, DicomObject imgBox) {
		// add imageset
		DicomObject is = iss.addDicomObject(new BasicDicomObject());
		// add imageset.image_set_number
		is.putInt(7471154, VR.US, index);
		// add imageset.selector_sequence
		DicomElement selSeq = is.putSequence(7471138);
		// The image set always has exactly one selector, which carries all of the box's UIDs as
		// its values.
		DicomObject sel = selSeq.addDicomObject(new BasicDicomObject());
		// add imageset.selector_sequence.selector_usage_flag
		sel.putString(7471140, VR.CS, "NO_MATCH");
		// add imageset.selector_sequence.selector_attribute
		sel.putInt(7471142, VR.IS, 524312);
		// add imageset.selector_sequence.selector_attribute_vr
		sel.putString(7471184, VR.CS, "UI");
		// add imageset.selector_sequence.selector_value_number
		sel.putInt(7471144, VR.US, 0);
		// collect imageset.selector_sequence.selector_values
		DicomElement refPresSeq = imgBox
				.get(561719);
		DicomObject refPres = refPresSeq.getDicomObject(0);
		DicomObject header = imgBox.getParent();
		// The mask keeps the private block resolved for the "DALVELIA" creator on the box's parent
		// and sets the low byte to 0x81. Both the parent and this element must be present, or the
		// code throws.
		DicomElement embPresSeq = refPres.get(~0xff & header.resolveTag(
				9633921, "DALVELIA", false) | 0x81);
		DicomElement refImgSeq = imgBox.get(528704);
		// Layout: referenced image UIDs fill the front and embedded presentation UIDs fill the
		// tail. For example, 3 images and 2 embedded items give length 5, with images at 0–2 and
		// embedded items at 3–4.
		String[] refSOPInstanceUIDs = new String[refImgSeq.countItems()
				+ embPresSeq.countItems()];
		for (int i = 0; i < embPresSeq.countItems(); i++) {
			DicomObject embPres = embPresSeq.getDicomObject(i);
			refSOPInstanceUIDs[refSOPInstanceUIDs.length - embPresSeq.countItems()
					+ i] = embPres.getString(524312);
		}
		for (int i = 0; i < refImgSeq.countItems(); i++) {
			DicomObject refImg = refImgSeq.getDicomObject(i);
			refSOPInstanceUIDs[i] = refImg
					.getString(528725);
		}
		// add imageset.selector_sequence.selector_values
		// SOP instances are identified by SOP Instance UID
		sel.putStrings(7471202, VR.CS,
				refSOPInstanceUIDs);
	}

	private void addDisplaySet(int index, DicomObject imgBox, IntHashtable<int[]> syncLookup) {
		// add display set
		DicomObject ds = dss.addDicomObject(new BasicDicomObject());
		// add displayset.display_set_number
		ds.putInt(7471618, VR.US, index);
		// add displayset.presentation_group
		ds.putInt(7471620, VR.US, 1);
		// add displayset.image_set_number
		ds.putInt(7471154, VR.US, index);
		// add displayset.image_boxes
		DicomElement ibxs = ds
				.putSequence(7471872);
		DicomObject ibx = ibxs.addDicomObject(new BasicDicomObject());
		ibx.putInt(7471874, VR.US, 1);
		// The source must hold at least four doubles; {0.1, 0.5, 0.2, 0.3} becomes {0.1, 0.2, 0.6,
		// 0.5}, i.e. {p0, p2, p0+p1, p2+p3}.
		double[] pos = imgBox.getDoubles(7471368);
		ibx.putDoubles(7471368, VR.FD, new double[] { pos[0],
				pos[2], pos[0] + pos[1], pos[2] + pos[3] });
		// add displayset.image_box.image_box_layout_type
		String lyt = imgBox.getString(7471876);
		// This stays null for MPR and other layouts, so getNavigInfo returns null for those
		// display sets.
		NavigInfo navigInfo = null;
		if ("TILED".equals(lyt)) {
			// add tile dimensions
			int horDim = imgBox.getInt(7471878);
			int verDim = imgBox.getInt(7471880);
			ibx.putString(7471876, VR.CS, "TILED");
			ibx.putInt(7471878, VR.US, horDim);
			ibx.putInt(7471880, VR.US, verDim);

			navigInfo = new NavigInfo();

			DicomElement refImgSeq = imgBox
					.get(528704);
			DicomElement refFirstFrameSeq = imgBox
					.get(7472167);
			DicomObject refFirstFrame = refFirstFrameSeq.getDicomObject(0);
			// The index of the first-frame reference within the referenced image list, or -1 when
			// nothing matches.
			navigInfo.pos = getNavigPos(refImgSeq, refFirstFrame);
		} else if ("MPR".equals(lyt)) {
			ibx.putString(7471876, VR.CS, "PROCESSED");
			ds.putString(7472400, VR.CS, "MPR");
			// This reads the same tag as the layout type as multiple values, so that element must
			// hold at least three strings.
			String orient1 = imgBox.getStrings(7471876)[1];
			String orient2 = imgBox.getStrings(7471876)[2];
			// patient orientation
			ds.putStrings(7472896, VR.CS, new String[] {
					orient1, orient2 });
			// The key is the display set number plus one, so display set 2 looks up entry 3; with
			// no entry, no synchronization is written.
			int[] syncs = syncLookup.get(index + 1);
			if (syncs != null) {
				// sync scrolling
				DicomElement scs = getSynchronizedScrollingSequence();
				DicomObject scs1 = scs.addDicomObject(new BasicDicomObject());
				scs1.putInts(7471634, VR.US,
						syncs);
				// sync navigation
				DicomElement navi = getNavigationIndicatorSequence();
				DicomObject n = navi.addDicomObject(new BasicDicomObject());
				n.putInts(7471640,
						VR.US, syncs);
			}
		} else {
			ibx.putString(7471876, VR.CS, "PROCESSED");
			// add processing type
			ds.putString(7472400, VR.CS,
					"3D_RENDERING");
			// add processing method
			ds.putString(7472416,
					VR.CS, "VOLUME");
		}
		// This is added on every path, even as null, so that list index i stays aligned with
		// display set number i+1.
		navigInfos.add(navigInfo);
	}

	private DicomElement getSynchronizedScrollingSequence() {
		DicomElement scs = hp
				.get(7471632);
		if (scs == null)
			scs = hp
					.putSequence(7471632);
		return scs;
	}

	private DicomElement getNavigationIndicatorSequence() {
		DicomElement navi = hp
				.get(7471636);
		if (navi == null)
			navi = hp
					.putSequence(7471636);
		return navi;
	}

	public int getDisplaySetCount() {
		return dss.countItems();
	}

	public NavigInfo getNavigInfo(int displaySet) {
		// The index is zero-based over added boxes; indexes at or past the display set count
		// throw.
		return navigInfos.get(displaySet);
	}

	/**
	 * A match needs both an equal instance UID and an equal frame number, and an absent frame
	 * number counts as 0 on either side.
	 */
	private int getNavigPos(DicomElement refImgSeq, DicomObject refFirstFrame) {
		for (int i = 0; i < refImgSeq.countItems(); i++) {
			DicomObject refImg = refImgSeq.getDicomObject(i);
			if (refFirstFrame.getString(528725)
					.equals(
							refImg.getString(528725))
					&& refFirstFrame.getInt(528736, 0) == refImg
							.getInt(528736, 0))
				return i;
		}
		return -1;
	}

	public static class NavigInfo {
		public int pos = -1;
	}
}
