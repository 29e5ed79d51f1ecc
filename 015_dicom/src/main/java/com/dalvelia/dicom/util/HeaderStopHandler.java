/*
 * Parse handler that stops a DICOM stream at top-level Pixel Data (7FE0,0010) or at Waveform Data
 * (5400,1010) at any nesting level, so only header elements are read.
 */
package com.dalvelia.dicom.util;

import java.io.IOException;

import org.dcm4che2.io.DicomInputHandler;
import org.dcm4che2.io.DicomInputStream;

public class HeaderStopHandler implements DicomInputHandler {

    protected static final HeaderStopHandler instance = new HeaderStopHandler();
    private static final int stopTagPix = 0x7FE00010;
    private static final int stopTagWav = 0x5400_1010;

    /**
     * Each call returns a new handler with its own stopped flag.
     */
    public static HeaderStopHandler getInstance() {
        return new HeaderStopHandler();
    }
    
    /**
     * Set when Waveform Data is met inside a nested read, so that each enclosing call also returns
     * false and parsing ends at every level.
     */
    private boolean stopped = false;

    private HeaderStopHandler() {

    }

    public boolean readValue(DicomInputStream in)
            throws IOException {
        if (in.tag() == stopTagPix && in.level() == 0) {
            return false;
        }
        if (in.tag() == stopTagWav) {
            stopped = true;
            return false;
        }
        stopped = false;
        boolean ret = in.readValue(in);
        if (stopped) ret = false;
        return ret;
    }
}
