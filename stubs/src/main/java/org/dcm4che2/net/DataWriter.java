// Stand-in for the dcm4che2 interface org.dcm4che2.net.DataWriter, written for this project: writes
// the data set of a C-STORE request.
package org.dcm4che2.net;

import java.io.IOException;

public interface DataWriter {

	void writeTo(PDVOutputStream out, String tsuid) throws IOException;
}
