/*
 * Series node inside a selection that mirrors a full series: each instance added here goes into
 * the full series, and a selection copy of it goes into this one.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ISeries;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class SelSeries extends Series {
	
	protected Series series;
	
	public SelSeries(ISeries series) {
		super(series.getDicomObject());
		// Throws ClassCastException unless the argument is a Series.
		this.series = (Series)series;
	}

	@Override
	public void addInstance(IInstance instance) {
		series.addInstance(instance);
		// The full series gets the original first; this node keeps only the copy.
		super.addInstance(instance.createSelInstance());
	}

	/**
	 * Replace selection reference dicom object with complete dicom object 
	 * when fully loading.
	 */
	@Override
	public DicomObject getDicomObject() {
		return series.getDicomObject();
	}

	@Override
	public String toString() {
		return "      SelSer " + reference.getString(Tag.SeriesInstanceUID) + " (" + instances.size() + "/" + series.instances.size() + ")\n";
	}
}
