package com.dalvelia.dicom;

import org.dcm4che2.data.DicomObject;

/**
     * All interactive content classes (Slicer main classpart) that wraps one or
     * more Dicom Objects should implement this interface.
     * 
     *
     */
    public interface IDicomNode {
    	/**
    	 * Returns the wrapped Dicom object of this node.
    	 */
    	public DicomObject getDicomObject();
    }
