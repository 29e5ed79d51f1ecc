/*
 * Shared parse handler that reads every element until it meets Pixel Data (7FE0,0010) at the top
 * level, then stops, so pixel data is never loaded. Pixel Data inside nested items does not stop
 * parsing.
 */
package com.dalvelia.dicom.util;

import java.io.IOException;

import org.dcm4che2.io.DicomInputHandler;
import org.dcm4che2.io.DicomInputStream;

public class PixelStopHandler implements DicomInputHandler {

    protected static final PixelStopHandler instance = new PixelStopHandler();
    private static final int stopTag = 0x7FE00010;

    public static PixelStopHandler getInstance() {
        return instance;
    }

    private PixelStopHandler() {

    }

    public boolean readValue(DicomInputStream in)
            throws IOException {
        if (in.tag() == stopTag && in.level() == 0) {
            return false;
        }
        return in.readValue(in);
    }
}
