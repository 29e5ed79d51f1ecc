/*
 * Parses a byte array as a DICOM stream and wraps the result in a DicomStreamReader. The header is
 * read up to the pixel data, and the rest of the stream is then read into a DicomStreamDataPixel.
 * Any failure yields null instead of a reader.
 */
package com.dalvelia.data.internal.dcmstream;

import com.dalvelia.data.INonDicomConstr;
import com.dalvelia.data.INonDicomReader;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.DicomStreamDataPixel;
import com.dalvelia.dicom.util.PixelStopHandler;

import java.io.ByteArrayInputStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomInputStream;

public class DicomStreamReaderConstr implements INonDicomConstr {

    @Override
    public INonDicomReader createReader(byte[] content, String filename) {
        DicomInputStream di=null;
        try{
            ByteArrayInputStream bi=new ByteArrayInputStream(content);
            di=new DicomInputStream(bi);
            // The handler stops header parsing at the pixel data, so dsd.read continues from the
            // point where readDicomObject stopped.
            di.setHandler(PixelStopHandler.getInstance());
            DicomObject dcm=di.readDicomObject();
            // The transfer syntax detected while reading the header is passed on so the pixel data
            // can be decoded with it.
            DicomStreamData dsd=new DicomStreamDataPixel(dcm,di.getTransferSyntax().uid());
            dsd.read(bi);
            if(dcm!=null)return new DicomStreamReader(dcm,dsd);
        }catch(Throwable th){
        }finally{
            try{
                // If the DicomInputStream constructor fails, di is still null here, and the
                // resulting exception is caught below.
                di.close();
            }catch(Exception e){}
        }
        // Reached after any exception, since all of them are swallowed, and also when the header
        // is null.
        return null;
        
    }

    
    
}
