// Stand-in for the dcm4che2 interface org.dcm4che2.net.DimseRSP, written for this project: the
// responses to one request, read one after the other.
package org.dcm4che2.net;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;

public interface DimseRSP {

	/** Waits for the next response; false after the last (the one not pending). */
	boolean next() throws IOException, InterruptedException;

	DicomObject getCommand();

	DicomObject getDataset();
}
