/*
 * Routes incoming C-STORE data to data handlers registered under a move originator message id and
 * held through weak references. When no live handler is stored under the request's id, the service
 * buffers the stream and reads the object header with the series stop handler set. It then asks
 * each registered handler whether it will consume the study, series and instance UIDs, first
 * passing true, then false. Any failure marks the response with an error status and comment.
 */
package com.dalvelia.data.dicom.internal.hanservice;

import com.dalvelia.data.dicom.internal.handata.IDataHandler;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.dicom.util.SeriesUidStopHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.PDVInputStream;

public class CStoreService extends CService {

	protected Map<Integer, WeakReference<IDataHandler>> dataHandlers =
			new HashMap<Integer, WeakReference<IDataHandler>>();

	public CStoreService(String[] classUidsToLoad) {
		super(classUidsToLoad);
	}

	@Override
	protected void onCStoreRQ(Association as, int pcid, DicomObject rq,
			PDVInputStream dataStreamPDV, String tsuid, DicomObject rsp)
			throws IOException {
		InputStream dataStream = dataStreamPDV;
		// This id is the key that registerDataHandler and unregisterDataHandler use.
		int msgId = rq.getInt(Tag.MoveOriginatorMessageID);
		IDataHandler dataHandler = null;
		synchronized (dataHandlers) {
			WeakReference<IDataHandler> wr = dataHandlers.get(msgId);
			dataHandler = wr != null ? wr.get() : null;
		}
		try {
			if (dataHandler == null) {
				// no handler registered for this message id: peek into the data to find a matching one
				dataStream = new BufferedInputStream(dataStream);
				// The mark lets reset rewind the stream after guessDataHandler has read the
				// header, so the handler still gets the whole object. If more than 131072 bytes
				// are read before the reset, the reset throws and the request ends in the catch
				// block.
				dataStream.mark(128*1024);
				dataHandler = guessDataHandler(rq, dataStream, tsuid);
				dataStream.reset();
				// The warning marks a handler found by guessing that has not loaded any instances
				// yet.
				if (dataHandler != null && dataHandler.getNumberOfInstancesLoaded() == 0) {
					System.out.print("\nWarning: ");
					errorLog(as, rq);
					System.out.println("Connected request to "
							+ dataHandler + "\n");
				}
			}
			// If no handler was found, dataHandler is null here, and the resulting exception goes
			// to the catch block and produces the error response.
			dataHandler.onDcmReceive(rq, dataStream, tsuid);
		} catch (final Throwable t) {
			System.out.print("\nFailed: ");
			errorLog(as, rq);
			errorRsp(rsp);
			t.printStackTrace();
		}
	}

	private void errorLog(Association as, DicomObject rq) {
		try {
			System.out.println("No Matching datahandler found for c-store request:");
			System.out.print(DcmValue.fullDicomObject(rq));
			System.out.println("Association:");
			System.out.println("Called AET:  "+as.getCalledAET());
			System.out.println("Calling AET: "+as.getCallingAET());
			System.out.println("Handlers registered: "+dataHandlers.size());
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}

	private void errorRsp(DicomObject rsp) {
		try {
			// Sets the status and error comment on the response object that cstore writes back
			// after this hook returns.
			rsp.putInt(Tag.Status, VR.US, 0xc099);
			rsp.putString(Tag.ErrorComment, VR.LO, "Missing or wrong MoveOriginatorMessageID");
			System.out.println();
			System.out.println("Response:");
			System.out.println(DcmValue.fullDicomObject(rsp));
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}

	private IDataHandler guessDataHandler(DicomObject rq, InputStream dataStream, String tsuid) throws Exception {
		DicomInputStream di = new DicomInputStream(new BufferedInputStream(dataStream), tsuid);
		di.setHandler(SeriesUidStopHandler.getInstance());
		DicomObject dcm = di.readDicomObject();
		String styUid = dcm.getString(Tag.StudyInstanceUID);
		String serUid = dcm.getString(Tag.SeriesInstanceUID);
		String insUid = dcm.getString(Tag.SOPInstanceUID);
		synchronized (dataHandlers) {
			IDataHandler handler;
			Iterator<WeakReference<IDataHandler>> hanItr = dataHandlers.values().iterator();
			while(hanItr.hasNext()) {
				handler = hanItr.next().get();
				// The handler is picked by a full pass with true before any handler is asked with
				// false, so a handler accepting with true wins over all others. Within a pass, the
				// HashMap's iteration order decides.
				if (handler != null && handler.willConsumeRequest(styUid, serUid, insUid, true)) {
					return handler;
				}
			}
			hanItr = dataHandlers.values().iterator();
			while(hanItr.hasNext()) {
				handler = hanItr.next().get();
				if (handler != null && handler.willConsumeRequest(styUid, serUid, insUid, false)) {
					return handler;
				}
			}
		}
		return null;
	}

	/**
	 * Replaces any entry under the same id. Once the map holds more than 10 entries, entries whose
	 * handler has been collected are purged, so the map can still exceed 10 if all handlers are
	 * alive.
	 */
	public void registerDataHandler(int msgId, IDataHandler handler) {
		synchronized (dataHandlers) {
			dataHandlers.put(msgId, new WeakReference<IDataHandler>(handler));
			if (dataHandlers.size() > 10) {
				Iterator<Map.Entry<Integer, WeakReference<IDataHandler>>> itr = dataHandlers.entrySet().iterator();
				while(itr.hasNext()) {
					if (itr.next().getValue().get() == null) {
						itr.remove();
					}
				}
			}
		}
	}

	public void unregisterDataHandler(int msgId) {
		synchronized (dataHandlers) {
			dataHandlers.remove(msgId);
		}
	}
}
