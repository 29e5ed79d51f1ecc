// Stand-in for the dcm4che2 class org.dcm4che2.io.DicomCodingException, written for this project:
// a stream that is not valid DICOM.
package org.dcm4che2.io;

import java.io.IOException;

public class DicomCodingException extends IOException {

	private static final long serialVersionUID = 1L;

	public DicomCodingException(String message) {
		super(message);
	}
}
