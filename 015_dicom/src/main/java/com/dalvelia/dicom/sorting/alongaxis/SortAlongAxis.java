/*
 * Orders a list of instances along an axis, choosing a comparator from the first instance. It
 * tries, in turn, a slice vector from image orientation, then image position, then slice location,
 * then instance number, then frame order for multi-frame objects. The chosen comparator is
 * extended with acquisition time, instance number and frame order as tie-breakers. The list is
 * then sorted in place and returned.
 */
package com.dalvelia.dicom.sorting.alongaxis;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.internal.MultiFrameBasicDicomObject;
import com.dalvelia.dicom.sorter.AquisitionTimeSorter;
import com.dalvelia.dicom.sorter.ImageOrientationPatientSorter;
import com.dalvelia.dicom.sorter.ImagePositionPatientSorter;
import com.dalvelia.dicom.sorter.InstanceNumberSorter;
import com.dalvelia.dicom.sorter.MultiFrameSorter;
import com.dalvelia.dicom.sorter.SliceLocationSorter;
import com.dalvelia.dicom.sorting.IInstanceSorter;
import com.dalvelia.dicom.util.DcmValue;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class SortAlongAxis implements IInstanceSorter {

	public SortAlongAxis() {
	}
	
	@Override
	public List<IInstance> sort(DicomObject sort, List<IInstance> toSort) {
		// Lists of zero or one instance are returned untouched, which also guarantees that the
		// second instance used below exists.
		if(toSort.size() < 2)
			return toSort;
		
		Comparator<IInstance> sorter = null;
		
		DicomObject reference = toSort.get(0).getDicomObject();

		// Find orientation and orientation vectors
		Vector3d row = new Vector3d();
		Vector3d col = new Vector3d();
		
		// Sorting direction (0072,0604)
		String direction = sort.getString(Tag.SortingDirection);
		// A missing direction or INCREASING sorts ascending; any other value, such as DECREASING,
		// sorts descending.
		boolean increase = direction == null || "INCREASING".equals(direction);
		
		Vector3d sliceVec = DcmValue.getImageOrientation(reference, row, col, toSort);
		// A null vector means no orientation-based axis was found, so the position, location and
		// number fallbacks are tried instead.
		if(sliceVec != null) {
			
			// Apply the right orientation
			if(!increase)
				sliceVec.negate();
			
			// Image orientation patient tag should be used for sorting
			sorter = new ImageOrientationPatientSorter(reference, sliceVec);
		}
		else {
			
			boolean imgPosPatSpecified = reference.containsValue(Tag.ImagePositionPatient);
			if(imgPosPatSpecified) {
				sorter = new ImagePositionPatientSorter(reference, toSort.get(1).getDicomObject(), !increase);
			} else {
				
				boolean sliceLocSpecified = reference.containsValue(Tag.SliceLocation);
				if(sliceLocSpecified) {
					// This comparator takes no direction flag, so the sorting direction has no
					// effect in this branch.
					sorter =  new SliceLocationSorter();
				} else {
					
					// Uses contains rather than containsValue, so an empty instance number element
					// still selects this branch.
					boolean instanceNumberSpecified = reference.contains(Tag.InstanceNumber);
					if(instanceNumberSpecified) {
						sorter = new InstanceNumberSorter(increase).thenComparing(new MultiFrameSorter());
					} else {
						if(reference instanceof MultiFrameBasicDicomObject) {
							sorter = new MultiFrameSorter();
						} else {
							// With no comparator, the list is returned in its input order.
							System.out.println("Unable to sort");
						}
					}
				}
			}
		}
		
		if(sorter != null) {
			sorter = sorter.thenComparing(new AquisitionTimeSorter());		// Add aquisition time logic
			sorter = sorter.thenComparing(new InstanceNumberSorter(increase));	// If aquisition times are equal then sort by instance number
			sorter = sorter.thenComparing(new MultiFrameSorter());		// If instance number are be used for sorting for higher accuracy it needs to be combined with multi frame sort.
			
			try {
				// Collections.sort is stable, so instances that are equal on every key keep their
				// input order.
				Collections.sort(toSort, sorter);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}

		return toSort;
	}

	@Override
	public List<List<IInstance>> buckets(DicomObject sort, List<IInstance> toSort) {
		throw new RuntimeException("Bucket sorting not implemented for ALONG_AXIS");
	}

}
