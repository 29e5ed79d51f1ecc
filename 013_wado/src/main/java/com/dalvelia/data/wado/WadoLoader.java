/*
 * Fetches one DICOM object over HTTP(S) and merges it into the data root, while a WadoProgress
 * thread reports progress; the constructor starts that thread and finish stops it. loadData
 * manages the connection, and load parses the stream, optionally copying it to a dump, then
 * builds, merges and selects the instances.
 */
package com.dalvelia.data.wado;

import com.dalvelia.data.DataLoader;
import com.dalvelia.data.DumpHandler;
import com.dalvelia.data.util.HttpsLoadingUtils;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.util.DcmLoad;
import com.dalvelia.event.EventManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;

/**
 * Loads data identified by its UIDs from a Wado server using Wado-LW.
 */
public class WadoLoader {
	
	public WadoLoader(IRoot dataRoot) {
		this.dataRoot = dataRoot;
		
		// The thread starts at construction, so every loader needs a matching finish call.
		progr = new WadoProgress(WadoLoader.ReadTimeout);
	}
	
	/**
	 * Loads the instance from the given URL and returns the created instances.
	 */
	public List<IInstance> loadData(String url, DumpHandler dumpHandler, int progrCurr, int progrTotal) throws Exception {
		// Resets the estimated fraction for this instance before the request blocks.
		progr.startLoadInstance(progrCurr, progrTotal);
		
		URL address = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) address.openConnection();
		conn.setRequestProperty("Connection","Keep-Alive");
		
		HttpsLoadingUtils.checkSuppress(conn, "dicom.wado.doSSLvalidation");
		HttpsLoadingUtils.checkCertificate(conn, "dicom.wado.ksLoc", "dicom.wado.ksPwd");
		
		// A read that stalls longer than ReadTimeout raises SocketTimeoutException, which the
		// handlers report as "Request timed out".
		conn.setReadTimeout(ReadTimeout);
		conn.connect();
		
		InputStream in = conn.getInputStream();
		
		List<IInstance> ret;
		// The stream and connection are closed even when parsing fails; endLoadInstance is reached
		// only on success.
		try {
			ret = load(in, dumpHandler);
		} finally {
			in.close();
			conn.disconnect();
		}
		progr.endLoadInstance(progrCurr, progrTotal);
		
		return ret;
	}
	
	public void finish() {
		progr.finish();
	}
	
	protected IRoot dataRoot;
	
	/**
	 * Also handed to WadoProgress as the time span that its estimated fraction covers.
	 */
	protected static final int ReadTimeout = 60 * 1000; // 60 seconds
	
	protected WadoProgress progr;
	
	protected List<IInstance> load(InputStream in, DumpHandler dumpHandler) throws Exception {
		InputStream source = in;
		
		DumpHandler.DumpStream dumpStream = null;
		
		// With a dump handler, the dataset is read through the dump stream so the received bytes
		// can be kept; that stream is closed with the parsed dataset afterwards.
		if (dumpHandler != null) {
			dumpStream = dumpHandler.createDumpStream(this, in);
			source = dumpStream;
		}
		
		DicomInputStream di = DcmLoad.createInStream(source);
		DicomObject dcm     = di.readDicomObject();
		// The dataset is read first, then the pixel stream data from the same input.
		DicomStreamData dsd = DcmLoad.createDicomStreamData(dcm, di);
		dsd.read(di);

		if (dumpHandler != null) {
			dumpHandler.closeDumpStream(dumpStream, dcm);
		}

		List<IInstance> insts = DataBuilder.createIInstance(dcm);
		// The series that receives the pixel data is looked up in the merged study by the
		// dataset's series UID.
		IStudy sy = DataBuilder.mergeLWStudyInst(dataRoot, insts);
		ISeries se = sy.getSeries(dcm.getString(Tag.SeriesInstanceUID));
		DataLoader.handlePixelData(EventManager.getInstance(), se, dcm, dsd);
		DataBuilder.selectLWStudyInst(dataRoot, insts);
		
		return insts;
	}
}
