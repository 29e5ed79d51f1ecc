/*
 * Shared parse handler that stops at the first top-level element whose tag comes after Series
 * Instance UID (0020,000E), so the UID itself is still read.
 */
package com.dalvelia.dicom.util;

import java.io.IOException;

import org.dcm4che2.io.DicomInputHandler;
import org.dcm4che2.io.DicomInputStream;

public class SeriesUidStopHandler implements DicomInputHandler {

    protected static final SeriesUidStopHandler instance = new SeriesUidStopHandler();
    private static final int stopTag = 0x0020000E;

    public static SeriesUidStopHandler getInstance() {
        return instance;
    }

    private SeriesUidStopHandler() {

    }

    public boolean readValue(DicomInputStream in)
            throws IOException {
        // Masking into a long compares tags as unsigned, so tags with the top bit set count as
        // larger instead of negative.
        if ((in.tag() & 0xFFFF_FFFFL) > stopTag && in.level() == 0) {
            return false;
        }
        return in.readValue(in);
    }
}
