/*
 * Study node that keeps its series in a map keyed by Series Instance UID and is linked to its
 * parent patient. addSeries keeps the first series stored for each UID and returns it. Only a
 * newly stored series gets this study as its parent.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IPatient;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class Study extends DicomNode<DicomObject> implements IStudy {

	protected Patient patient;
	protected Map<String, ISeries> series = new HashMap<String, ISeries>();

	public Study(DicomObject reference) {
		super(reference);
	}

	@Override
	public Iterator<ISeries> getSeries() {
		return series.values().iterator();
	}

	@Override
	public ISeries getSeries(String seriesInstUid) {
		return series.get(seriesInstUid);
	}

	/**
	 * @param ser
	 * @return Series already existing or series just added.
	 */
	public ISeries addSeries(ISeries ser) {
		String serUid = ser.getDicomObject().getString(Tag.SeriesInstanceUID);
		ISeries serie = series.get(serUid);
		if(serie == null) {
			series.put(serUid, serie = ser);
			((Series)serie).setStudy(this);
		}
		return serie;
	}
	
	/**
	 * @see com.dalvelia.dicom.IStudy#getPatient
	 */
	@Override
	public IPatient getPatient() {
		return patient;
	}

	/**
	 * @param patient
	 */
	void setPatient(Patient patient) {
		this.patient = patient;
	}
}
