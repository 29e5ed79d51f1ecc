// Stand-in for the dcm4che2 interface org.dcm4che2.io.DicomInputHandler, written for this project.
package org.dcm4che2.io;

import java.io.IOException;

/**
 * Called by {@link DicomInputStream} after it has read the header of each element, item and
 * fragment (see its tag(), vr(), valueLength(), level()). The handler reads the value, mostly by
 * calling in.readValue(in), or reads it itself; false stops reading.
 */
public interface DicomInputHandler {

	boolean readValue(DicomInputStream in) throws IOException;
}
