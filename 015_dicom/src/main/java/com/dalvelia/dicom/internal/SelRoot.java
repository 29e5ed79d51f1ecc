/*
 * Holds a selected subset of a loaded DICOM tree on top of the full root it wraps. Until
 * markSelectionSpecified is called, patient and study reads go to the full root. After that they
 * come from this object's own inherited lists, which addPatient fills. Series locations, meta info
 * and availability lookups go to the full root in every state, so both views share them.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IDicomConvertible;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPatient;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;

import java.util.Iterator;
import java.util.Map;

public class SelRoot extends Root{

	protected Root root;
	/**
	 * Stays false until markSelectionSpecified is called; while false, the selection acts as if
	 * everything in the full root were selected.
	 */
	protected boolean specified = false;

	public SelRoot(Root root) {
		this.root = root;
	}

	@Override
	public void markSelectionSpecified() {
		specified = true;
	}
	
	@Override
	public Iterator<IPatient> getPatients() {
		if(!specified)
			return root.getPatients();
		return super.getPatients();
	}

	@Override
	public IPatient addPatient(IPatient pat) {
		// Each added patient is wrapped in a SelPatient before it is stored.
		return super.addPatient(new SelPatient(pat));
	}

	@Override
	public Iterator<IStudy> getStudies() {
		if(!specified)
			return root.getStudies();
		return super.getStudies();
	}
	
	@Override
	public IStudy getStudy(String studyInstUid) {
		if(!specified)
			return root.getStudy(studyInstUid);
		return super.getStudy(studyInstUid);
	}

	@Override
	public void addSeriesLocations(Map<String, ? extends IDicomConvertible> locations) {
		root.addSeriesLocations(locations);
	}

	@Override
	public void addSeriesLocation(String serUid, IDicomConvertible location) {
		root.addSeriesLocation(serUid, location);
	}

	@Override
	public Map<String, ? extends IDicomConvertible> getSeriesLocations() {
		return root.getSeriesLocations();
	}

	@Override
	public Map<String, Object> getMetaInfo() {
		return root.getMetaInfo();
	}
		
	@Override
	public IRoot getLoadingRoot() {
		return root;
	}

	@Override
	public Iterator<IInstance> available(String styUid, String serUid, String insUid) {
		return root.available(styUid, serUid, insUid);
	}
	
	@Override
	public ISeries available(String styUid, String serUid) {
		return root.available(styUid, serUid);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for(Iterator<IPatient> patItr = pats.iterator(); patItr.hasNext();) {
			IPatient pat = patItr.next();
			buf.append(pat.toString());
		}
		// The header shows selected over total patients; for example, one of three gives "SelRoot
		// (1/3)".
		return "SelRoot (" + pats.size() + "/" + root.pats.size() + ")\n" + buf.toString();
	}

}
