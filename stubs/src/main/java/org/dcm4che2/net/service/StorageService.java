// Stand-in for the dcm4che2 class org.dcm4che2.net.service.StorageService, written for this project:
// the C-STORE SCP for the SOP classes it is made with.
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.PDVInputStream;

public class StorageService {

	private final String[] sopClasses;

	public StorageService(String[] sopClasses) {
		this.sopClasses = sopClasses;
	}

	public String[] getSopClasses() {
		return sopClasses;
	}

	/** Answers success unless onCStoreRQ sets another status in rsp. */
	public void cstore(Association as, int pcid, DicomObject rq, PDVInputStream dataStream,
			String tsuid) throws DicomServiceException, IOException {
		DicomObject rsp = CommandUtils.mkRSP(rq, CommandUtils.SUCCESS);
		onCStoreRQ(as, pcid, rq, dataStream, tsuid, rsp);
		as.writeDimseRSP(pcid, rsp);
		onCStoreRSP(as, pcid, rq, dataStream, tsuid, rsp);
	}

	/** Takes the data set; here it is left unread. */
	protected void onCStoreRQ(Association as, int pcid, DicomObject rq, PDVInputStream dataStream,
			String tsuid, DicomObject rsp) throws DicomServiceException, IOException {
	}

	/** Called after the response is written. */
	protected void onCStoreRSP(Association as, int pcid, DicomObject rq, PDVInputStream dataStream,
			String tsuid, DicomObject rsp) throws DicomServiceException, IOException {
	}
}
