/*
 * Moves through a run of referenced images between two key frames that point at different
 * positions within the same image list. The constructor finds both positions and builds a small
 * reference object for each image from the first position to the second, ends included. blend maps
 * the fractional part of the time to one of these references, loads it into the frameable only
 * when the index changes, and returns the frameable's rendition.
 */
package com.dalvelia.ui.headless;

import com.dalvelia.renderer.IBlending;
import com.dalvelia.utils.arrays.Arr;

import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class PGNaviBlending implements IBlending {
	protected DicomObject next;
	protected PGFrameable pgFra;
	protected DicomObject[] refs;
	protected int currIdx = -1;
	
	public PGNaviBlending(DicomObject prev, DicomObject next) {
		this.next = next;
		// Both positions index prev's Referenced Image Sequence; lookupIdx gives -1 when no entry
		// matches.
		int prevIdx = lookupIdx(prev);
		int nextIdx = lookupIdx(next);
		DicomElement prevRefImgs = prev.get(Tag.ReferencedImageSequence);
		DicomElement prevSers = prev.get(Tag.ReferencedSeriesSequence);
		DicomObject prevSer = prevSers.getDicomObject();
		String styUid = prev.getString(Tag.StudyInstanceUID);
		String serUid = prevSer.getString(Tag.SeriesInstanceUID);
		// Example: positions 2 and 5 give four references, for 2, 3, 4 and 5; from 5 to 2 the step
		// is -1 and the order is 5, 4, 3, 2; equal positions give one reference.
		this.refs = new DicomObject[Math.abs(nextIdx-prevIdx)+1];
		for (int i=prevIdx,inc=(int)Math.signum(nextIdx-prevIdx),idx=0;idx<refs.length;i+=inc,idx++) {
			DicomObject refImg = prevRefImgs.getDicomObject(i);
			
			// Each reference names the study, the series taken from prev and one instance,
			// carrying its frame numbers only when the image entry has them.
			DicomObject ref = new BasicDicomObject();
			ref.putString(Tag.StudyInstanceUID, VR.UI, styUid);
			DicomElement refSers = ref.putSequence(Tag.ReferencedSeriesSequence);
			DicomObject refSer = refSers.addDicomObject(new BasicDicomObject());
			refSer.putString(Tag.SeriesInstanceUID, VR.UI, serUid);
			DicomElement refInss = refSer.putSequence(Tag.ReferencedInstanceSequence);
			DicomObject refIns = refInss.addDicomObject(new BasicDicomObject());
			refIns.putString(Tag.ReferencedSOPInstanceUID, VR.UI, refImg.getString(Tag.ReferencedSOPInstanceUID));
			int[] refFrNrs = refImg.getInts(Tag.ReferencedFrameNumber);
			if (refFrNrs!=null)
				refIns.putInts(Tag.ReferencedFrameNumber, VR.IS, refFrNrs);
			refs[idx] = ref; 
		}
	}

	/**
	 * Takes the instance and frame named in the first series and instance items, then returns the
	 * first Referenced Image Sequence entry with that instance UID whose frame list is absent or
	 * holds that frame.
	 */
	private int lookupIdx(DicomObject dcm) {
		DicomElement refSers = dcm.get(Tag.ReferencedSeriesSequence);
		DicomObject refSer = refSers.getDicomObject();
		DicomElement refInss = refSer.get(Tag.ReferencedInstanceSequence);
		DicomObject refIns = refInss.getDicomObject();
		String uid = refIns.getString(Tag.ReferencedSOPInstanceUID);
		int fra = refIns.getInt(Tag.ReferencedFrameNumber);
		DicomElement refImgs = dcm.get(Tag.ReferencedImageSequence);
		for (int i=0;i<refImgs.countItems();i++) {
			DicomObject refImg = refImgs.getDicomObject(i);
			if (uid.equals(refImg.getString(Tag.ReferencedSOPInstanceUID))) {
				int[] frNrs = refImg.getInts(Tag.ReferencedFrameNumber);
				if (frNrs==null) 
					return i;
				if (Arr.find(frNrs,fra)>=0) 
					return i;
			}
		}
		return -1;
	}

	public void init(Object obj) {
		this.pgFra = (PGFrameable)obj;
	}
	
	public Map<String, Object> blend(double time) {
		try {
			double timeFrac = time-((int)time); 
			// Example: with four references, time 7.0 gives index 0, 7.5 gives round(1.5) = 2, and
			// a fraction of 0.834 or more gives 3.
			int reqIdx = (int)Math.round(timeFrac*(refs.length-1));
			if (currIdx!=reqIdx) {
				// must select new DICOM object out of array
				String hpName = next.getString(Tag.HangingProtocolName);
				// The protocol name comes from the next key frame and defaults to "One up".
				if (hpName==null) hpName = "One up";
				pgFra.setNewData(refs[reqIdx],hpName);
				// Storing the index means a reload happens only when the time crosses into another
				// reference.
				currIdx = reqIdx;
			}
			return pgFra.getRendition(time);
		}
		catch (Throwable th) {
			th.printStackTrace();
		}
		return null;
	}

}
