/*
 * Selection study that adds each series both to the full study it wraps and to itself.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;

import java.util.Iterator;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class SelStudy extends Study {

    protected Study study;

	public SelStudy(IStudy study) {
		super(study.getDicomObject());
		this.study = (Study)study;
	}

	@Override
	public ISeries addSeries(ISeries series) {
		// The full study returns its existing series for a known UID, so the wrapper built next
		// sits over the series that the full tree keeps.
		series = study.addSeries(series);
		// If the selection already holds this UID, the stored SelSeries is returned and the new
		// wrapper is dropped.
		return super.addSeries(new SelSeries(series));
	}

	/**
	 * Replace selection reference dicom object with complete dicom object 
	 * when fully loading.
	 */
	@Override
	public DicomObject getDicomObject() {
		return study.getDicomObject();
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for(Iterator<ISeries> sit = series.values().iterator(); sit.hasNext();) {
			ISeries ser = sit.next();
			buf.append(ser.toString());
		}
		return "    SelSty " + reference.getString(Tag.StudyInstanceUID) + " (" + series.size() + "/" + study.series.size() + ")\n" + buf.toString();
	}
}
