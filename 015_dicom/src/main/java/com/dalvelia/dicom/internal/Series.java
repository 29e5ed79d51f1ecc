/*
 * Series node that holds its instances in a map keyed by each instance's getKey value and is
 * linked back to its parent study. Study.addSeries sets that link. getSeriesLocation needs the
 * link to walk up through patient and root to the root's location map.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IDicomConvertible;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class Series extends DicomNode<DicomObject> implements ISeries {

	protected Study study;
	protected Map<String, IInstance> instances = new HashMap<String, IInstance>();

	public Series(DicomObject reference) {
		super(reference);
	}

	public void replaceReference(DicomObject newReference) {
		this.reference = newReference;
	}

	@Override
	public Iterator<IInstance> getInstances() {
		return instances.values().iterator();
	}

	@Override
	public IInstance getInstance(String instanceUidHashFrameIndex) {
		return instances.get(instanceUidHashFrameIndex);
	}

	@Override
	public int size() {
		return instances.size();
	}

	public synchronized void addInstance(IInstance instance) {
		// On a duplicate key the earlier instance is put back, so the first one stays in the map,
		// but the new instance is still given this series.
		IInstance exist = instances.put(instance.getKey(), instance);
		if(exist != null) {
			instances.put(exist.getKey(), exist);	//Restore exist
		}
		((IInst)instance).setSeries(this);
	}

	@Override
	public IStudy getStudy() {
		return study;
	}

	@Override
	public IDicomConvertible getSeriesLocation() {
		// Throws NullPointerException if no study has been set yet.
		return study.getPatient().getRoot().getSeriesLocations().get(reference.getString(Tag.SeriesInstanceUID));
	}
	
	/**
	 * Called by Study.addSeries(ISeries)
	 * @param study
	 */
	void setStudy(Study study) {
		this.study = study;
	}

	@Override
	public Iterator<IInstance> iterator() {
		return getInstances();
	}
	
}
