package com.dalvelia.data;

import com.dalvelia.dicom.DicomStreamData;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;

/**
  Interface for data format loader
*/
public interface INonDicomReader{
    /**
     * Read out DICOM headers 
     * 
     * @param raw
     *            file content
     * @return null if parsing not possible, else DicomObject
     */
    public DicomObject readDicom(byte[] raw, boolean userange, DicomObject dcm) throws Exception;

    /**
     * Read binary data
     */
    public DicomStreamData getData() throws IOException;
    
    /**
     * Read full binary data
     */
    public byte[] getRawData() throws IOException;
}
