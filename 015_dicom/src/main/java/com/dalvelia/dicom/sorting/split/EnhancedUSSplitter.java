package com.dalvelia.dicom.sorting.split;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.imgset.ImageStack;
import com.dalvelia.dicom.sorting.IImageSetSplitter;
import com.dalvelia.utils.IntHashtable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.Tag;

/**
 * Splits an enhanced ultrasound stack into sub-stacks, one per combination of dimension index
 * values, leaving out the (0020,9301) dimension.
 */
public class EnhancedUSSplitter implements IImageSetSplitter {

	public EnhancedUSSplitter() {
	}
	
	protected class EnhancedUSComp implements Comparator<ImageStack> {
		protected int[] idxOrder;
		
		public EnhancedUSComp(int[] idxOrder) {
			this.idxOrder = idxOrder;
		}
		
		@Override
		public int compare(ImageStack o1, ImageStack o2) {
			
			int dim1[] = o1.get(0).getDicomObject().getInts(Tag.DimensionIndexValues);
			int dim2[] = o2.get(0).getDicomObject().getInts(Tag.DimensionIndexValues);
			
			int i = 0;
			int dif = 0;
			while(dif == 0 && i < idxOrder.length) {
				// Every stack must hold Dimension Index Values long enough for each listed index.
				dif = dim1[idxOrder[i]] - dim2[idxOrder[i]];
				i++;
			}
			
			return dif;
		}
	};

	@Override
	public List<ImageStack> split(ImageStack insts) {
		IInstance inst = insts.get(0);
		
		DicomElement dimIdxSeq = inst.getDicomObject().get(Tag.DimensionIndexSequence);
		int dimIdxLen = dimIdxSeq.countItems();
		
		int groupingIdx = -1;
		int primarySort = -1;
		for(int i = 0; i < dimIdxLen; i++) {
			int dimIdxPtr = dimIdxSeq.getDicomObject(i).getInt(Tag.DimensionIndexPointer);
			if(dimIdxPtr == 0x00209301) groupingIdx = i;			// (0020,9301) dimension is left out of the split key
			else if(dimIdxPtr == 0x00189808) primarySort = i;		// (0018,9808) dimension orders the groups first
		}
		
		/* Creates:
		 * 
		 * Primary sort index being the dimension pointing to (0018,9808) -->
		 * - Not specified, simply use any of the remaining
		 * - Used to order the final groups
		 * Grouping index being the dimension pointing to (0020,9301) --> not part of the split key
		 * All other are used 
		 */
		int[] splitIdxs = new int[groupingIdx != -1 ? dimIdxLen - 1 : dimIdxLen];
		
		// If a primary index exists it is skipped below, so it appears only in this first slot.
		if(primarySort != -1) splitIdxs[0] = primarySort;	// Use primary if available otherwise the remaining ones in order
		int sp = primarySort != -1 ? 1 : 0;
		for(int i = 0; i < dimIdxLen; i++) {
			if(i != groupingIdx && i != primarySort)
				splitIdxs[sp++] = i;
		}
		
		// Index values are combined in base insts.size(); with 3 instances, values (1,2) give key
		// 1*3+2 = 5. Values must stay below the instance count to keep keys unique, and many
		// dimensions can overflow an int.
		int off = insts.size();
		IntHashtable<ImageStack> splits = new IntHashtable<ImageStack>();
		for(int i = 0; i < insts.size(); i++) {
			inst = insts.get(i);

			int[] dimIdxVec = inst.getDicomObject().getInts(Tag.DimensionIndexValues);
			int key = 0;
			for(int s = 0; s < splitIdxs.length; s++) {
				key = key * off + dimIdxVec[splitIdxs[s]];
			}
			
			ImageStack split = splits.get(key);
			if(split == null) splits.put(key, split = new ImageStack());
			split.add(inst);
		}
		
		// Create list and sort it according to first image which should be the same for sub calls
		List<ImageStack> ordered = new ArrayList<ImageStack>(splits.size());
		
		Iterator<ImageStack> itr = splits.iterator();
		while(itr.hasNext()) {
			ordered.add(itr.next());
		}
		// Groups are compared on the first instance's indices, primary dimension first.
		Collections.sort(ordered, new EnhancedUSComp(splitIdxs));
		
		return ordered;
	}

}
