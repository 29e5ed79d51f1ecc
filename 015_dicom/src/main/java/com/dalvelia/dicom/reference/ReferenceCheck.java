/*
 * Answers whether a series or a group of instances is referenced, using a set of "SOP instance
 * UID#frame" keys and a map from series UID to a reference count; subclasses fill both. A series
 * matches by its UID. A whole series matches when its size equals that count. Instances match by
 * key, with a fallback between frame 0 and frame 1.
 */
package com.dalvelia.dicom.reference;

import com.dalvelia.dicom.IGeometryReferenceCheck;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ISeries;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.Tag;

public class ReferenceCheck implements IGeometryReferenceCheck {

	public static class RefSer {
		public String uid;
		public int cnt;
	}

	protected Set<String> refInsKeys = new HashSet<String>();
	protected Map<String,RefSer> refSerUids = new HashMap<String,RefSer>();

	@Override
	public boolean isReferencingSeries(List<IInstance> insts) {
		// Only the first instance is examined; an empty list throws IndexOutOfBoundsException.
		return refSerUids.containsKey(insts.get(0).getDicomObject().getString(Tag.SeriesInstanceUID));
	}

	@Override
	public boolean isReferencingSeries(ISeries ser) {
		return refSerUids.containsKey(ser.getDicomObject().getString(Tag.SeriesInstanceUID));
	}
	
	@Override
	public boolean isReferencingWholeSeries(ISeries ser) {
		RefSer refSer = refSerUids.get(ser.getDicomObject().getString(Tag.SeriesInstanceUID));
		if(refSer == null)
			return false;
		if(ser.size() == refSer.cnt) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isReferencingInstances(List<IInstance> insts) {
		for(int i=0;i<insts.size();i++) {
			IInstance inst = insts.get(i);
			if(!refInsKeys.contains(inst.getKey())) {
				// For example, frame 3 of instance X passes when only X#0 was stored, as happens
				// for a reference without frame numbers.
				if(inst.getFrameNr() == 0) {
					String allKey = inst.getDicomObject().getString(Tag.SOPInstanceUID) + "#1";
					if(!refInsKeys.contains(allKey))
						return false;
				}
				else {
					String allKey = inst.getDicomObject().getString(Tag.SOPInstanceUID) + "#0";
					if(!refInsKeys.contains(allKey))
						return false;
				}
			}
		}
		return true;
	}

}
