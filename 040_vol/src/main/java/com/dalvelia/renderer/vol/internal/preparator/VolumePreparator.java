package com.dalvelia.renderer.vol.internal.preparator;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.sorter.ImageOrientationPatientSorter;
import com.dalvelia.dicom.sorter.ImagePositionPatientSorter;
import com.dalvelia.dicom.sorter.MultiFrameSorter;
import com.dalvelia.dicom.sorter.MultiFrameSorterInv;
import com.dalvelia.dicom.sorter.PlaneSorter;
import com.dalvelia.dicom.sorter.SliceLocationSorter;
import com.dalvelia.dicom.util.DcmValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Sorts a list of images into a valid sequence according to the spatial information.
 * Checks if the set of images can be reconstructed as a volume. Filters bad cooplanar
 * images if possible.
 */
public class VolumePreparator {
	
	protected static class CheckedInstances {
		public List<IInstance> suitableInstances;
		public PlaneSorter comparator;
		public CheckedInstances(List<IInstance> suitableInstances, PlaneSorter comparator) {
			this.suitableInstances = suitableInstances;
			this.comparator = comparator;
		}
		public boolean allUnique() {
			// Checks only neighbouring pairs, so the list must already be sorted by the
			// comparator.
			for (int i = 0 ; i < suitableInstances.size()-1 ; i++) {
				if (comparator.compare(suitableInstances.get(i), suitableInstances.get(i+1)) == 0) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Checks if all slices lay within the same plane.
		 */
		public boolean isVolumetric() {
			for (int i = 0 ; i < suitableInstances.size()-1 ; i++) {
				if (!comparator.isCoplanar(suitableInstances.get(i), suitableInstances.get(i+1))) {
					return false;
				}
			}
			return true;
		}
		/**
		 * Checks if all slices are equidistant
		 */
		public boolean isRegular() {
			return isRegular(suitableInstances);
		}
		protected boolean isRegular(List<IInstance> insts) {
			Iterator<IInstance> frItr = insts.iterator();
			Iterator<IInstance> toItr = insts.iterator();
			// Moves the second iterator one step ahead so that frItr and toItr walk consecutive
			// pairs; the first pair sets the reference spacing and needs at least two instances.
			toItr.next();			
			comparator.initRegular(frItr.next(), toItr.next());
			do {
				if (!toItr.hasNext()) {
					return true;
				}
			} while (comparator.isRegular(frItr.next(), toItr.next()));
			return false;
		}
		public List<IInstance> largestCoplanarSubset() {
			List<IInstance> work = new LinkedList<IInstance>(suitableInstances);
			List<List<IInstance>> sorted = new LinkedList<List<IInstance>>();
			
			// Groups instances into classes that are coplanar with the first remaining member;
			// each class is compared only against its reference.
			while (work.size() > 0) {
				IInstance ref = work.remove(0);
				List<IInstance> coplanar = new LinkedList<IInstance>();
				coplanar.add(ref);
				Iterator<IInstance> itrWork = work.iterator();
				while (itrWork.hasNext()) {
					IInstance toCompare = itrWork.next();
					if (comparator.isCoplanar(ref, toCompare)) {
						coplanar.add(toCompare);					
						itrWork.remove();
					}
				}
				sorted.add(coplanar);
			}
			int maxIdx = -1;
			// Starting at 2 means only groups of at least 3 regular slices are accepted; on ties,
			// the first group found wins.
			int maxSize = 2;
			for (int i = 0 ; i < sorted.size() ; i++) {
			    List<IInstance> coplanar = sorted.get(i);
				if (coplanar.size() > maxSize && isRegular(coplanar)) {
					maxIdx = i;
					maxSize = coplanar.size();
				}
            }
			if (maxIdx < 0) {
				return null;
			}
			return sorted.get(maxIdx);
		}
    }
    
	
    private static CheckedInstances checkInstances(
    		List<IInstance> instances, 
    		FailedReason reason, 
    		boolean sophiCheck) 
    {
		if (instances.size() < 2) {
			if (reason != null) {
				reason.set("Less than 2 images selected.");
			}
			return null;
		}
        
		// -------------------------------------------------
		// Perform an initial check for suitability
		DicomObject reference = instances.get(0).getDicomObject();

        
        // Only the first two images are checked: if both are RGB the set is rejected, and if only
        // the first is RGB it is treated as a scout and filtered out.
        if (DcmValue.isRGB(reference)) {
            DicomObject reference2 = instances.get(1).getDicomObject();
            if (DcmValue.isRGB(reference2)) {
            	if (reason != null) {
            		reason.set("Images are RGB.");
            	}
            	return null;
            } else {
            	if (reason != null) {
            		reason.set("Images contain RGB scout.");
            	}
            	List<IInstance> copy = new ArrayList<IInstance>(instances);
            	// The filter is applied only on the first pass; filterLargestSubset calls back
            	// with sophiCheck false, so the recursion ends there.
            	return sophiCheck? filterLargestSubset(copy, reason) : null;
            }
        }
        
        // Need a copy for sorting
        List<IInstance> copy = new ArrayList<IInstance>(instances);
        
        if (DcmValue.isLocalizer(reference)) {
        	if (reason != null) {
        		reason.set("Images are localizers.");
        	}
        	return sophiCheck? filterLargestSubset(copy, reason) : null;
        }
        
        double refPixSpacing [] = DcmValue.getPixelSpacing(reference);
        boolean refImgPosPatSpecified = reference.containsValue(Tag.ImagePositionPatient);
        boolean refSliceLocSpecified = reference.containsValue(Tag.SliceLocation);
        
        // Every slice must match the reference in pixel spacing and in which position tags it
        // carries; any mismatch sends the set to the spacing filter.
        if (refImgPosPatSpecified || refSliceLocSpecified) {
			Iterator<IInstance> itr = instances.iterator();
			while (itr.hasNext()) {
				DicomObject slice = itr.next().getDicomObject();
				double pixSpacing[] = DcmValue.getPixelSpacing(slice);
				boolean imgPosPatSpecified = slice.containsValue(Tag.ImagePositionPatient);
				boolean sliceLocSpecified = slice.containsValue(Tag.SliceLocation);
				
				if (pixSpacing[0] != refPixSpacing[0]) {
	            	return sophiCheck? filterLargestSubset(copy, reason) : null;
	            }
	            if (pixSpacing[1] != refPixSpacing[1]) {
	            	return sophiCheck? filterLargestSubset(copy, reason) : null;
	            }
	            if (imgPosPatSpecified != refImgPosPatSpecified) {
	            	return sophiCheck? filterLargestSubset(copy, reason) : null;
	            }
	            if (sliceLocSpecified != refSliceLocSpecified) {
	            	return sophiCheck? filterLargestSubset(copy, reason) : null;
	            }
			}
        
			PlaneSorter sorter;
			if (refImgPosPatSpecified) {
	            Vector3d sliceVec = new Vector3d();
	            int mainAxis  = ImageOrientationPatientSorter.computeStackAxis(reference, 
                		/*Use second image*/instances.get(1).getDicomObject(), 
                		sliceVec, instances, null);
	            // A stack axis of -1 means no dominant axis was found, so ordering falls back to
	            // image position between the first two images.
	            if (mainAxis != -1) {
	                sorter = new ImageOrientationPatientSorter(reference, sliceVec);
	            } else {
	            	sorter = new ImagePositionPatientSorter(reference, instances.get(1).getDicomObject());
	            }
			} else {
				sorter = new SliceLocationSorter();
			}
			return new CheckedInstances(copy, sorter);
        } else {
        	String modality = reference.getString(Tag.Modality);
        	if ("US".equals(modality)) {
	        	// Cine ultrasound is rejected without setting a reason.
	        	if (reference.containsValue(Tag.CineRate)) {
	        		return null;
	        	}
	        	if (reference.containsValue(Tag.SpacingBetweenSlices)
	        				|| instances.get(1).getDicomObject().containsValue(Tag.SpacingBetweenSlices)) 
	        	{
	        		// The original list is filtered here, so instances without the tag are
	        		// dropped.
	        		return filterHasSpacingBetweenSlices(instances, new MultiFrameSorter(), reason);
	        	} else {
		        	return new CheckedInstances(copy, new MultiFrameSorter());
		        }
        	} else if ("NM".equals(modality)) {
	        	// Nuclear Medicine: ImageType value 3 equals "RECON TOMO"
	        	String imgTypes [] = reference.getStrings(Tag.ImageType);
	        	if (imgTypes.length > 2) {
	                String imgType = imgTypes[2];        	
		        	if ("RECON TOMO".equals(imgType) || "RECON GATED TOMO".equals(imgType)) {
		        		// The sign of the slice spacing decides the sort direction
		        		double spacing = DcmValue.getSliceSpacing(reference);
		        		if (spacing >= 0) {
		        			return new CheckedInstances(copy, new MultiFrameSorter());
		        		} else {
		        			// Invert block order and first in block.
		        			return new CheckedInstances(copy, new MultiFrameSorterInv());
		        		}
		        	}
	        	}
        	}
        	if (reason != null) {
        		reason.set("No position information is available in the images.");
        	}
        	return null;
        }
	}
    
    private static class SpacingComp {
    	private double [] spacing;
    	public void setSpacing(double [] spacing) {
    		// An empty spacing is treated the same as a missing one, so both fall into one group.
    		if (spacing != null && spacing.length == 0) {
    			spacing = null;
    		}
    		this.spacing = spacing;
    	}
    	
    	@Override
		public boolean equals(Object obj) {
    		SpacingComp other = (SpacingComp) obj; 
			// Identity also covers the case where both sides are null.
			if (other.spacing == spacing) {
				return true;
			}
			if (other.spacing == null) {
				return false;
			}
			
			if (other.spacing[0] == spacing[0] && other.spacing[1] == spacing[1]) {
				return true;
			}
			
			return false;
    	}
    	@Override
		public int hashCode() {
			if (spacing == null) {
    			return 0;
    		}
    		// Spacing is folded into a hash at two scales; equals still compares the exact values.
    		return (int)(spacing[0]*1e3 + spacing[1]*1e6);
		}
    	
    	@Override
    	public String toString() {
    		if (spacing == null) {
    			return "null";
    		}
			return spacing[0] + " / " + spacing[1];
		}
    }
    
    /**
     * Filters out a subset of slices with the same spacing along the x and y axis.
     * 
     * @param instances
     * @param reason If reconstruction failed the reason is set
     * @return The checked largest subset, or null if it is not suitable
     */
    protected static CheckedInstances filterLargestSubset(
    		List<IInstance> instances, 
    		FailedReason reason ) 
    {
		Map<SpacingComp, List<IInstance>> subsets = new HashMap<SpacingComp, List<IInstance>>();
		SpacingComp sc = new SpacingComp();
		for (int i = 0 ; i < instances.size() ; i++) {
			IInstance inst = instances.get(i);
			double [] spacing = DcmValue.getPixelSpacing(inst.getDicomObject());
			// A key is replaced only once it has been stored in the map, so keys already in the
			// map are never changed.
			sc.setSpacing(spacing);
			
			List<IInstance> subset = subsets.get(sc);
			if (subset == null) {
				subsets.put(sc, subset = new ArrayList<IInstance>());
				sc = new SpacingComp();
			}
			subset.add(inst);
		}
		List<IInstance> maxLst = null;
		int maxCnt = 0;
		Iterator<List<IInstance>> itr = subsets.values().iterator();
		while (itr.hasNext()) {
			List<IInstance> lst = itr.next();
			if (lst.size() > maxCnt) {
				maxLst = lst;
				maxCnt = lst.size();
			}
		}
		// If the set is empty maxLst is null; otherwise the largest group goes through the checks
		// again without further filtering, which fails below 2 images.
		return checkInstances(maxLst, reason, false);
	}
	
	/**
	 * Keeps only the instances which specify the spacing between slices.
	 */
	protected static CheckedInstances filterHasSpacingBetweenSlices(
			List<IInstance> instances, 
			PlaneSorter comparator,
			FailedReason reason) 
	{
		List<IInstance> suitableInstances = new ArrayList<IInstance>();
		for (int i = 0 ; i < instances.size() ; i++) {
			IInstance inst = instances.get(i);
			if (inst.getDicomObject().containsValue(Tag.SpacingBetweenSlices)) {
				suitableInstances.add(inst);
			}
		}
		if (suitableInstances.size() < 2) {
			if (reason != null) {
				reason.set("Less than 2 images selected.");
			}
			return null;
		}
		return new CheckedInstances(suitableInstances, comparator);
	}
	
	/**
	 * Tries to determine an order for a unordered volume.
	 * 
	 * @see VolumePreparator#prepareInstances(List, FailedReason) 
	 */
	public static List<IInstance> prepareInstances(List<IInstance> instances) {
		return prepareInstances(instances, null);
	}
    
	/**
	 * Tries to determine an order for a unordered volume.
	 * Some slices may be removed to create a slice sequence where a volume reconstruction
	 * is possible.
	 * 
	 * @param instances
	 * @param reason If reconstruction failed the reason is stored here.
	 * @return The instance list including only the images which belong together.
	 */
	public static List<IInstance> prepareInstances(List<IInstance> instances, FailedReason reason) {    	
    	CheckedInstances checked = checkInstances(instances, reason, true);
    	if (checked == null) {
    		return null;
    	}

    	// It might still fail at this point ...
        Collections.sort(checked.suitableInstances, checked.comparator);
        // Duplicate positions are rejected because they do not give one slice per location.
        if (!checked.allUnique()) {
        	if (reason != null) {
        		reason.set("Some images share the same position. Possibly a perfusion study was selected.");
        	}
        	return null;
        }
		
        if (checked.isVolumetric()) {
        	// Regarding the fact that each slice lays inside the same plane we assume, that
        	// it is a correct volume.
        	return checked.suitableInstances;
        }
        // Else try to filter one specific volume out of the array
        List<IInstance> largestCoplanar = checked.largestCoplanarSubset();
        if (largestCoplanar != null) {
        	return largestCoplanar;
        }
        if (reason != null) {
    		reason.set("The images are not coplanar. Volumetric reconstruction is not possible.");
    	}        
        return null;
    }
}
