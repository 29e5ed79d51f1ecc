/*
 * Wraps an already parsed DICOM header and its stream data so they can be served through the
 * INonDicomReader interface.
 */
package com.dalvelia.data.internal.dcmstream;

import com.dalvelia.data.INonDicomReader;
import com.dalvelia.dicom.DicomStreamData;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;

public class DicomStreamReader implements INonDicomReader{
    
    protected DicomObject dcm;
    protected DicomStreamData dsd;
    
    public DicomStreamReader(DicomObject dcm,DicomStreamData dsd){
        this.dcm=dcm;
        this.dsd=dsd;
    }

    @Override
    public DicomObject readDicom(byte[] buffer, boolean includeOriginal,DicomObject meta) {
        // The buffer, flag and meta arguments are not used; the header passed to the constructor
        // is returned on every call.
        return dcm;
    }

    @Override
    public DicomStreamData getData() throws IOException{
        return dsd;
    }
    
    @Override
    public byte[] getRawData() throws IOException{
        // No raw bytes are kept, so this returns null.
        return null;
    }

    
    
    
}
