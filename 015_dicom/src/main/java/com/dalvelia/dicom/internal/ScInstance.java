/*
 * A referencing instance whose check is built from its own DICOM data by
 * ReferenceSeriesInstance.create. It overrides referenced series and nodes to return null, and
 * uses the check only to decide whether it is a meta instance.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.reference.ReferenceSeriesInstance;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;

public class ScInstance extends RefInstance {

	public ScInstance(DicomObject reference, boolean hasPixels) {
		super(reference, ReferenceSeriesInstance.create(reference), hasPixels);
	}
	
	/**
	 * Returns false for a null check, a null map, or fewer than two map entries. Otherwise it
	 * returns true as soon as the check accepts one entry's instance list.
	 */
	@Override
	public boolean isMeta(Map<String, List<IInstance>> instances) {
		if (check == null) {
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
			if (check.isReferencingSeries(lst)) {
				return true;
			}
		}
		return false;
	}

	@Override public List<ISeries> getReferencedSeries() {return null;}
	@Override public List<? extends IDicomNode> getReferencedNodes() {return null;}
	
}
