// Stand-in for the dcm4che2 class org.dcm4che2.net.PDVOutputStream, written for this project: takes
// the data set of a request; here it collects the bytes, which the association then hands on.
package org.dcm4che2.net;

import java.io.ByteArrayOutputStream;

public class PDVOutputStream extends ByteArrayOutputStream {

	PDVOutputStream() {
	}
}
