/*
 * Selection wrapper for a referencing instance. Referenced series and nodes are taken straight
 * from the wrapped instance rather than from the wrapper's own series link.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IRefInstance;
import com.dalvelia.dicom.ISeries;

import java.util.List;

public class SelRefInstance extends SelInstance<IRefInstance> implements IRefInstance {

	public SelRefInstance(IRefInstance instance) {
		super(instance);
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
