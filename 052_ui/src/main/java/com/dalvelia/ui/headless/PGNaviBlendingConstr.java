/*
 * Decides whether PGNaviBlending handles a pair of key frames. It refuses when the first frame's
 * image type has VOL as its third value, or when either frame lacks a Referenced Image Sequence.
 * Otherwise both sequences must have the same length and, item by item, name the same SOP instance
 * with the same frame number.
 */
package com.dalvelia.ui.headless;

import com.dalvelia.renderer.IBlending;
import com.dalvelia.renderer.IBlendingConstr;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class PGNaviBlendingConstr implements IBlendingConstr {

	public boolean isApplicable(DicomObject prev, DicomObject next) {
		// A capture of a volume view (image type VOL) refers to all images of its volume, not to
		// a position among them; its frameable blends it.
		String[] imgType = prev.getStrings(Tag.ImageType);
		// VOL is read from the third image type value, and a type with fewer than three values
		// passes this check.
		if (imgType != null && imgType.length > 2 && "VOL".equals(imgType[2])) return false;
		DicomElement prevRefImgs = prev.get(Tag.ReferencedImageSequence);
		if (prevRefImgs==null) return false;
		DicomElement nextRefImgs = next.get(Tag.ReferencedImageSequence);
		if (nextRefImgs==null) return false;
		// Sequences of different lengths cannot hold the same images, so the pair is refused
		// before comparing items.
		if (prevRefImgs.countItems()!=nextRefImgs.countItems()) return false;
		for (int i=0;i<prevRefImgs.countItems();i++) {
			DicomObject prevRefImg = prevRefImgs.getDicomObject(i);
			DicomObject nextRefImg = nextRefImgs.getDicomObject(i);
			String prevUid = prevRefImg.getString(Tag.ReferencedSOPInstanceUID);
			// An item without an instance UID on either side makes the pair inapplicable rather
			// than counting as a match.
			if (prevUid==null) return false;
			String nextUid = nextRefImg.getString(Tag.ReferencedSOPInstanceUID);
			if (nextUid==null) return false;
			if (!prevUid.equals(nextUid)) return false;
			// Frame numbers are compared per item with getInt, in the same order as the instance
			// UIDs.
			int prevFra = prevRefImg.getInt(Tag.ReferencedFrameNumber);
			int nextFra = nextRefImg.getInt(Tag.ReferencedFrameNumber);
			if (prevFra!=nextFra) return false;
		}
		return true;
	}
	
	public IBlending create(DicomObject prev, DicomObject next) {
		return new PGNaviBlending(prev,next);
	}

}
