// Stand-in for the dcm4che2 class org.dcm4che2.net.DimseRSPHandler, written for this project: gets
// the message id of its request, then each response to it.
package org.dcm4che2.net;

import org.dcm4che2.data.DicomObject;

public class DimseRSPHandler {

	protected void setMsgId(int msgId) {
	}

	public void onDimseRSP(Association as, DicomObject cmd, DicomObject data) {
	}
}
