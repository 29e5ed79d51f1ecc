/*
 * A multi-frame instance that builds a reference check from its DICOM data and uses it only for
 * the meta test, with the same rule as ScInstance.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IReferenceCheck;
import com.dalvelia.dicom.reference.ReferenceSeriesInstance;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScMultiInstance extends MultiFrameInstance {

	protected IReferenceCheck ref;
	
	public ScMultiInstance(MultiFrameBasicDicomObject reference, boolean hasPixels) {
		super(reference, hasPixels);
		this.ref = ReferenceSeriesInstance.create(reference);
	}
	
	/**
	 * Returns false with no check, a null map, or fewer than two entries. Otherwise it returns
	 * true as soon as isReferencingSeries accepts one list.
	 */
	@Override
	public boolean isMeta(Map<String, List<IInstance>> instances) {
		if (ref == null) {
			return false;
		}
		if (instances == null) {
			return false;
		}
		if (instances.size() < 2) {
			return false;
		}
		Iterator<List<IInstance>> itr = instances.values().iterator();
		while (itr.hasNext()) {
			List<IInstance> lst = itr.next();
			if (ref.isReferencingSeries(lst)) {
				return true;
			}
		}
		return false;
	}

}
