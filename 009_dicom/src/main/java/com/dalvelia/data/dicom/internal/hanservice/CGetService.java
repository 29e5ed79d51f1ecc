package com.dalvelia.data.dicom.internal.hanservice;

import com.dalvelia.data.dicom.internal.handata.IDataHandler;

import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.PDVInputStream;
import org.dcm4che2.net.Status;

/**
 * Storage service for C-GET associations, where every incoming C-STORE goes to the one handler
 * given at construction.
 */
public class CGetService extends CService {

	protected int dimseRspDelay = 0;
	protected IDataHandler delegate;

	public CGetService(String[] classUidsToLoad, IDataHandler delegate) {
		super(classUidsToLoad);
		this.delegate = delegate;
	}

	@Override
	protected void onCStoreRQ(Association as, int pcid, DicomObject rq, PDVInputStream dataStream, String tsuid,
			DicomObject rsp)
			throws IOException
	{
		// Any failure in the handler is printed and the response built by the caller is marked
		// as a processing failure.
		try {
			delegate.onDcmReceive(rq, dataStream, tsuid);
		} catch (final Throwable t) {
			t.printStackTrace();
			rsp.putInt(Tag.Status, VR.US, Status.ProcessingFailure);
		}
	}
}
