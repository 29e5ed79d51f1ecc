package com.dalvelia.dicom;

import java.util.Iterator;

/**
     * This is a patient as represented by Slicers import framework. Note, that
     * in the current java coded implementation everything will be kept in
     * memory so that e.g. iterating through all studies means acquiring them.
     * 
     *
     */
    public interface IPatient extends IDicomNode {
    	/**
    	 * Since everything is kept in memory, iterating acquires every study.
    	 */
    	public Iterator<IStudy> getStudies();
    	public IStudy getStudy(String studyUid);
    	public IRoot getRoot();
    }
