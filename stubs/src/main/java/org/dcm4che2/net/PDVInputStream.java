// Stand-in for the dcm4che2 class org.dcm4che2.net.PDVInputStream, written for this project: the data
// set of a received request, encoded in the transfer syntax given with it.
package org.dcm4che2.net;

import java.io.ByteArrayInputStream;

public class PDVInputStream extends ByteArrayInputStream {

	PDVInputStream(byte[] data) {
		super(data);
	}
}
