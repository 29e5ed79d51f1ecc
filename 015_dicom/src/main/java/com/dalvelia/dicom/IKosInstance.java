package com.dalvelia.dicom;

import java.util.Collection;
import java.util.Iterator;

import org.dcm4che2.data.DicomObject;

/**
     * Current coded implementation of a Key Object Selection import.
     * 
     *
     */
    public interface IKosInstance extends IRefInstance {
    	/**
    	 * Each collection groups the referenced Dicom objects of one reference.
    	 */
    	public Iterable<Collection<DicomObject>> getReferences();
        public Iterator<String> getReferencedSeriesUids();
    }
