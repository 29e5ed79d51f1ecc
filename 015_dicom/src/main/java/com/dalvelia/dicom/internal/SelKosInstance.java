/*
 * Selection wrapper for a key-object instance. References, referenced series UIDs, series and
 * nodes are all taken from the wrapped instance, so any resolution happens there rather than per
 * wrapper.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IKosInstance;
import com.dalvelia.dicom.ISeries;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.DicomObject;

public class SelKosInstance extends SelInstance<IKosInstance> implements IKosInstance {

	public SelKosInstance(IKosInstance instance) {
		super(instance);
	}
	
	@Override
	public Iterable<Collection<DicomObject>> getReferences() {
		return instance.getReferences();
	}
	
	@Override
	public Iterator<String> getReferencedSeriesUids() {
		return instance.getReferencedSeriesUids();
	}
	
	@Override
	public List<ISeries> getReferencedSeries() {
		return instance.getReferencedSeries();
	}
	
	@Override
	public List<? extends IDicomNode> getReferencedNodes() {
		return instance.getReferencedNodes();
	}
	
}
