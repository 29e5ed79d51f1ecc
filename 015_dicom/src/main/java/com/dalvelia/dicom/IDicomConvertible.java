package com.dalvelia.dicom;

import org.dcm4che2.data.DicomObject;

/**
     * When using streaming this interface declares a method for the conversion
     * into a Dicom Object which is not completely read into memory.
     * 
     *
     */
    public interface IDicomConvertible {
    	/**
    	 * Builds the object from the streamed source, which need not be fully read into memory.
    	 */
    	public DicomObject asDicomObject();
    	public String getProtocol();
    }
