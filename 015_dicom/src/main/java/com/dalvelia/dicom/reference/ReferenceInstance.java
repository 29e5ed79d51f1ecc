package com.dalvelia.dicom.reference;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * References built from the Source Image Sequence of one object, all counted under a single
 * series.
 */
public class ReferenceInstance extends ReferenceCheck {

	public ReferenceInstance(DicomObject dcm, String serUid, String styUid) {
		RefSer rSer = new RefSer();
		// Without a series UID, the counts are kept but no series is registered for lookup.
		if(serUid != null)
			refSerUids.put(serUid, rSer);
		rSer.uid = styUid;	//uid holds the study instance UID
		// The Source Image Sequence must be present, otherwise countItems throws.
		DicomElement refInsSeq = dcm.get(Tag.SourceImageSequence);
		for(int i=0;i<refInsSeq.countItems();i++) {
			DicomObject refIns = refInsSeq.getDicomObject(i);
			String refUid = refIns.getString(Tag.ReferencedSOPInstanceUID);
			int[] refFras = refIns.getInts(Tag.ReferencedFrameNumber);
			if(refFras != null) {
				for(int f=0;f<refFras.length;f++)
					refInsKeys.add(refUid + "#" + refFras[f]);
				// An instance listed with frames 1 and 3 adds two to the count and the keys
				// "uid#1" and "uid#3".
				rSer.cnt += refFras.length;
			}
			else {
				//No frame means two states: Only one frame or all frames will be referenced
				refInsKeys.add(refUid + "#" + 0);
				rSer.cnt++;
			}
		}
	}

}
