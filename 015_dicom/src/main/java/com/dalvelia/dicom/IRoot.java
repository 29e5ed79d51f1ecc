package com.dalvelia.dicom;

import java.util.Iterator;
import java.util.Map;

/**
 * It is assumed that normally the state of the system is refreshed through updates from a database or a user query. 
 * So it may be considered as the entry point in instantiating an updated clinical situation.
 * 
 *
 */
public interface IRoot {
    public Iterator<IPatient> getPatients();
    public Iterator<IStudy> getStudies();
    public IStudy getStudy(String suid);
    /**
     * Adds all given series locations, keyed by series UID.
     */
    public void addSeriesLocations(Map<String, ? extends IDicomConvertible> seriesLocations);
    public void addSeriesLocation(String seriesUid, IDicomConvertible dci);
    public Map<String, ? extends IDicomConvertible> getSeriesLocations();
    /**
     * True only if patient, study and series are all matched.
     */
    public boolean contains(String patientId, String studyUid, String seriesUid);
    public IRoot getLoadingRoot();
    /**
     * Iterates the instances available for the given patient, study and series.
     */
    public Iterator<IInstance> available(String patientId, String studyUid, String seriesUid);
    public ISeries available(String studyUid, String seriesUid);
    /**
     * Marks that a selection has been specified for this root.
     */
    public void markSelectionSpecified();
    public Map<String, Object> getMetaInfo();
}
