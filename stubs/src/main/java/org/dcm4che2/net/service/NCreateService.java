// Stand-in for the dcm4che2 class org.dcm4che2.net.service.NCreateService, written for this project:
// the N-CREATE SCP for one SOP class.
package org.dcm4che2.net.service;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DicomServiceException;

public abstract class NCreateService {

	private final String[] sopClasses;

	public NCreateService(String sopClass) {
		this.sopClasses = new String[] { sopClass };
	}

	public String[] getSopClasses() {
		return sopClasses;
	}

	/** Answers success, with the attributes doNCreate returns, unless it sets another status. */
	public void ncreate(Association as, int pcid, DicomObject rq, DicomObject data)
			throws DicomServiceException, IOException {
		DicomObject rsp = CommandUtils.mkRSP(rq, CommandUtils.SUCCESS);
		DicomObject rspData = doNCreate(as, pcid, rq, data, rsp);
		as.writeDimseRSP(pcid, rsp, rspData);
	}

	protected abstract DicomObject doNCreate(Association as, int pcid, DicomObject rq,
			DicomObject data, DicomObject rsp) throws DicomServiceException;
}
