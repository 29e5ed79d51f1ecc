// Stand-in for the dcm4che2 class org.dcm4che2.net.DicomServiceException, written for this project: a
// service's failure, answered with its status and message as error comment.
package org.dcm4che2.net;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;

public class DicomServiceException extends IOException {

	private final int status;

	public DicomServiceException(DicomObject rq, int status, String message) {
		super(message);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
