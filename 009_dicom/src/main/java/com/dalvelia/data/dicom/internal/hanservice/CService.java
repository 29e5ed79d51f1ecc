/*
 * Handles incoming C-STORE requests by building a success response, letting the onCStoreRQ hook
 * change it, and writing it on the association. The response goes out either at once or after a
 * delay on a new thread, and onCStoreRSP is called last.
 */
package com.dalvelia.data.dicom.internal.hanservice;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.DicomServiceException;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.PDVInputStream;
import org.dcm4che2.net.service.StorageService;

public class CService extends StorageService {

	protected int dimseRspDelay = 0;

	protected CService(String[] sopClasses) {
		super(sopClasses);
	}

	@Override
	public void cstore(final Association as, final int pcid, DicomObject rq,
			PDVInputStream dataStream, String tsuid) throws DicomServiceException, IOException {
		final DicomObject rsp = CommandUtils.mkRSP(rq, CommandUtils.SUCCESS);
		onCStoreRQ(as, pcid, rq, dataStream, tsuid, rsp);
		// With a positive delay the response is written from a separate thread after sleeping, so
		// onCStoreRSP can run before the response has been sent.
		if (dimseRspDelay > 0) {
			new NewThreadExecutor("dimse_delay").execute(new Runnable(){
				@Override
				public void run() {
					try {
						Thread.sleep(dimseRspDelay);
						as.writeDimseRSP(pcid, rsp);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			as.writeDimseRSP(pcid, rsp);
		}
		onCStoreRSP(as, pcid, rq, dataStream, tsuid, rsp);
	}
}
