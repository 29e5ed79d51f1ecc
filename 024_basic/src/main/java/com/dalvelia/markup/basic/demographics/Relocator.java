/*
 * Finds the dataset holding a tag by trying paths in order. A null path tests the top-level
 * dataset, and any other path goes to getNestedDicomObject. The first dataset containing the tag
 * is returned, or null if none does.
 */
package com.dalvelia.markup.basic.demographics;

import org.dcm4che2.data.DicomObject;

public class Relocator {
	public static final String ExtPt = "com.dalvelia.markup.basic.DemographicsRelocator";

	protected int[][] paths;

	public Relocator(int[][] paths) {
		this.paths = paths;
	}

	public DicomObject relocate(DicomObject dcm, int tag) {
		for (int i = 0; i < paths.length; i++) {
			int[] path = paths[i];
			if (path == null) {
				if (dcm.contains(tag)) return dcm;
			} else {
				DicomObject sub = dcm.getNestedDicomObject(path);
				if (sub != null && sub.contains(tag)) return sub;
			}
		}
		return null;
	}
}
