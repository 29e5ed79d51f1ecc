/*
 * Re-reads the given object's input stream into a new pixel-data object built with a fixed UID. On
 * any Throwable it prints the trace and returns the original object unchanged.
 */
package com.dalvelia.data.xds.internal;

import com.dalvelia.dicom.DicomStreamDataPixel;

import org.dcm4che2.data.DicomObject;

/**
 * Internal utility class.
 * 
 */
public class GuessFileContent {
    
    public static DicomStreamDataPixel guess(DicomObject dcm, DicomStreamDataPixel dsd) {
        try {
            DicomStreamDataPixel fallback = new DicomStreamDataPixel(dcm, "1.3.6.1.4.1.40771.0.0.2");
            fallback.read(dsd.getInputStream());
            return fallback;
        } catch (Throwable th) {
            th.printStackTrace();
            return dsd;
        }
    }
}
