package com.dalvelia.dicom.sorting.attribute;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.sorting.IInstanceSorter;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class SortAttribute implements IInstanceSorter {

	public SortAttribute() {
		
	}

	/**
	 * Not implemented we always use bucket
	 */
	@Override
	public List<IInstance> sort(DicomObject sort, List<IInstance> toSort) {
		throw new RuntimeException("Attribute sorting not implemented.");
	}

	/**
	 * Sort attribute based
	 */
	@Override
	public List<List<IInstance>> buckets(DicomObject sort, List<IInstance> toSort) {
		// Attribute to sort on (0072,0026)
		int sortTag = sort.getInt(0x00720026);
		
		// The VR of the first instance picks the bucketing for all instances, so they should
		// agree.
		VR vr = toSort.get(0).getDicomObject().vrOf(sortTag);
		Bucketing<?> buck = lookupBucketer(vr);
		
		return buck.sort(toSort, sortTag);
	}

	/**
	 * Dates and times compare as epoch values, binary numbers as doubles, numeric strings
	 * parsed as doubles, and everything else as text.
	 */
	protected static Bucketing<?> lookupBucketer(VR vr) {
		if(VR.DA.equals(vr) || VR.TM.equals(vr)) {
			return new BucketingDate();
		} else if(VR.US.equals(vr) || VR.SS.equals(vr) || VR.FL.equals(vr) || VR.FD.equals(vr) || VR.SL.equals(vr) || VR.UL.equals(vr)) {
			return new BucketingDouble();
		} else if(VR.DS.equals(vr) || VR.IS.equals(vr)) {
			return new BucketingDoubleString();
		} else {
			return new BucketingString();
		}
	}

}
