/*
 * Top of the loaded tree. It holds the patients in insertion order, a map from series UID to
 * location objects, and a lazily created meta-info map. Study lookups fan out over all patients,
 * and existence checks walk from study to series to instance. Instances are looked up by SOP
 * Instance UID plus a frame suffix. A "#0" key yields that one instance, while a "#1" key is
 * treated as the first frame of a multi-frame object.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IDicomConvertible;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPatient;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.utils.itr.IteratorIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;

public class Root implements IRoot {

	protected List<IPatient> pats;
	protected Map<String, ? extends IDicomConvertible> seriesLocations;
	protected List<DicomObject> presentationStates = new ArrayList<DicomObject>();
	protected Map<String, Object> metas;
	
	public Root() {
		pats = new ArrayList<IPatient>(1);
	}
	
	@Override
	public void markSelectionSpecified() {}

	@Override
	public Iterator<IPatient> getPatients() {
		return pats.iterator();
	}

	/**
	 * The cast requires a Patient, and the back-reference lets studies and series reach this root.
	 */
	public IPatient addPatient(IPatient pat) {
		pats.add(pat);
		((Patient)pat).setRoot(this);
		return pat;
	}
	
	/**
	 * A single patient's iterator is returned directly, and several patients' iterators are
	 * chained with IteratorIterator.
	 */
	@Override
	public Iterator<IStudy> getStudies() {
		if (pats.isEmpty()) {
			return Collections.<IStudy>emptyList().iterator();
		}
		if (pats.size() == 1) {
			return pats.get(0).getStudies();
		}
		System.out.println("Mulitple patients: "+pats.size());
		Iterator[] itrs = new Iterator[pats.size()];
		for (int i = 0; i < pats.size(); i++) {
			itrs[i] = pats.get(i).getStudies();
		}
		return new IteratorIterator<IStudy>(itrs);
	}

	/**
	 * Returns the first match in patient order, or null if no patient has the study.
	 */
	@Override
	public IStudy getStudy(String studyInstUid) {
		for (int i = 0; i < pats.size(); i++) {
			IPatient pat = pats.get(i);
			IStudy sty = pat.getStudy(studyInstUid);
			if (sty != null) {
				return sty;
			}
		}
		return null;
	}
	
	/**
	 * The first map passed is kept itself, not a copy, and later maps are merged into that same
	 * object.
	 */
	@Override
	public void addSeriesLocations(Map<String, ? extends IDicomConvertible> locations) {
		if (seriesLocations == null) {
			seriesLocations = locations;
		} else {
			((Map<String, IDicomConvertible>)seriesLocations).putAll(locations);
		}
	}
	
	@Override
	public void addSeriesLocation(String serUid, IDicomConvertible location) {
		if (seriesLocations == null) {
			seriesLocations = new HashMap<String, IDicomConvertible>();
		}
		((Map<String, IDicomConvertible>)seriesLocations).put(serUid, location);
	}
	
	@Override
	public Map<String, ? extends IDicomConvertible> getSeriesLocations() {
		return seriesLocations;
	}
	
	@Override
	public Map<String, Object> getMetaInfo() {
		if (metas != null) {
			return metas;
		}
		synchronized (this) {
			if (metas != null) {
				return metas;
			}
			metas = new HashMap<String, Object>();
		}
		return metas;
	}
	
	/**
	 * For example, insUid "1.2" counts as present if the series holds the key "1.2#0" or "1.2#1".
	 */
	@Override
	public boolean contains(String styUid, String serUid, String insUid) {
		IStudy sty = getStudy(styUid);
		if (sty == null) {
			return false;
		}
		ISeries ser = sty.getSeries(serUid);
		if (ser == null) {
			return false;
		}
		IInstance ins = ser.getInstance(insUid+"#"+0);
		if (ins != null) {
			return true;
		}
		ins = ser.getInstance(insUid+"#"+1);
		if (ins != null) {
			return true;
		}
		return false;
	}

	@Override
	public IRoot getLoadingRoot() {
		return this;
	}

	/**
	 * Returns null, not an empty iterator, when the study, series or instance is missing. A "#1"
	 * hit returns an iterator over the frames rather than one instance.
	 */
	@Override
	public Iterator<IInstance> available(String styUid, String serUid,
			String insUid) {
		IStudy sty = getStudy(styUid);
		if (sty == null) {
			return null;
		}
		ISeries ser = sty.getSeries(serUid);
		if (ser == null) {
			return null;
		}
		IInstance inst = ser.getInstance(insUid+"#"+0);
		if (inst != null) {
			return Collections.singletonList(inst).iterator();
		}
		inst = ser.getInstance(insUid+"#"+1);
		if (inst != null) {
			return new MultiframeIterator(ser, insUid);
		}
		return null;
	}

	@Override
	public ISeries available(String styUid, String serUid) {
		IStudy sty = getStudy(styUid);
		if (sty == null) {
			return null;
		}
		return sty.getSeries(serUid);
	}
	
}
