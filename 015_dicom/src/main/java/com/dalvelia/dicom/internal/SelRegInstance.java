/*
 * Wraps a key object selection instance for use in a selection tree and passes every reference
 * query straight to the wrapped instance. The selected copy therefore reports the same referenced
 * series, nodes and reference objects as the full one.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IKosInstance;
import com.dalvelia.dicom.ISeries;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.DicomObject;

public class SelRegInstance extends SelInstance<IKosInstance> implements IKosInstance {

	public SelRegInstance(IKosInstance instance) {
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
