/*
 * Downloads DICOM instances over HTTP as a multipart/related response and merges them into a
 * shared data root. loadData reads the first body line as the boundary and splits the rest into
 * parts with a stream iterator. For each part it reads the header text and hands the remaining
 * bytes to load, which parses one DICOM object and registers its instances and pixel data. A
 * single WadoProgress reports the start and end of each call.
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
import com.dalvelia.utils.itr.StreamIterator;
import com.dalvelia.utils.stream.IteratorStream;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WadoRsLoader {
	private final static Logger Log = LoggerFactory
			.getLogger(WadoRsLoader.class);
	/** The read timeout used for the http-Connection */
	protected final static int ReadTimeout = 120000;

	protected IRoot dataRoot;

	protected WadoProgress progr;

	public WadoRsLoader(IRoot dataRoot) {
		this.dataRoot = dataRoot;
		progr = new WadoProgress(ReadTimeout);
	}

	/**
	 * Returns the instances from every part with a non-empty header, in order. The connection is
	 * closed even when parsing fails, but end progress is reported only on success.
	 */
	public List<IInstance> loadData(String url, DumpHandler dumpHandler,
			int progrCurr, int progrTotal) throws Exception {
		progr.startLoadInstance(progrCurr, progrTotal);
		URL u = new URL(url);
		HttpURLConnection conn = null;

		conn = (HttpURLConnection) u.openConnection();
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Accept",
				"multipart/related;type=\"application/dicom\"");
		HttpsLoadingUtils.checkSuppress(conn, "dicom.wado.doSSLvalidation");
		HttpsLoadingUtils.checkCertificate(conn, "dicom.wado.ksLoc",
				"dicom.wado.ksPwd");
		conn.setReadTimeout(ReadTimeout);
		conn.connect();

		InputStream in = conn.getInputStream();
		// Kept because in is reassigned to each part's stream, and the finally block must close
		// the connection's own stream.
		InputStream connIn = in;
		List<IInstance> ret = new LinkedList<IInstance>();
		try {
			// The first line, without its CR LF, is used as the boundary text exactly as read.
			String boundary = parseLine(in);

			Log.info("Boundary detected: " + boundary);
			StreamIterator multiItr = new StreamIterator(in, boundary, 4096);
			while (multiItr.hasNext()) {
				in = new IteratorStream(multiItr.next());
				String header = parseHeader(in);
				Log.info("Multi-part header:\n" + header);

				// Parts with no header text are skipped without any DICOM parsing.
				if (header == null || header.isEmpty()) continue;
				List<IInstance> fraqInsts = load(in, dumpHandler);
				ret.addAll(fraqInsts);
			}
		} finally {
			connIn.close();
			conn.disconnect();
		}
		progr.endLoadInstance(progrCurr, progrTotal);
		return ret;
	}

	/**
	 * Reads bytes up to CR, casting each to a char, then consumes one more byte as the LF. Returns
	 * null only when the stream ends before any byte. Example: "--abc\r\n" gives "--abc".
	 */
	protected static String parseLine(InputStream stream) throws Exception {
		StringBuilder b = new StringBuilder();
		int read = stream.read();
		while (read != -1 && read != '\r') {
			b.append((char) read);
			read = stream.read();
		}
		if (read < 0) {
			if (b.length() == 0) return null;
			else return b.toString();
		}
		stream.read(); // Skip '\n'

		return b.toString();
	}

	/**
	 * Returns the raw header text including its CR LF pairs and consumes the blank line, so the
	 * next read starts the part body. Example: "Content-Type: x\r\n\r\n" appends the first CR LF,
	 * sees CR, then appends the final CR and LF and stops.
	 */
	protected static String parseHeader(InputStream stream) throws Exception {
		StringBuilder b = new StringBuilder();
		boolean crLf = false;
		boolean header = true;
		int read = stream.read();
		while (header) {
			while (read != -1 && read != '\r') {
				b.append((char) read);
				read = stream.read();
			}
			if (read != -1) {
				b.append((char) read); // Append '\r'
				read = stream.read();
			}
			if (read == '\n') {
				crLf = true;
				b.append((char) read); // Append '\n'
				read = stream.read();
			}
			if (read == '\r') {
				// Empty line: end of the header block
				if (crLf) {
					b.append((char) read); // Append '\r'
					read = stream.read();
				}
				// The last byte, normally LF, is appended without another read.
				b.append((char) read);
				header = false;
			} else if (read == -1) {
				header = false;
			}
		}
		return b.toString();
	}

	public void finish() {
		progr.finish();
	}

	@SuppressWarnings("resource")
	protected List<IInstance> load(InputStream in, DumpHandler dumpHandler)
			throws Exception {
		InputStream source = in;
		DumpHandler.DumpStream dumpStream = null;
		if (dumpHandler != null) {
			// With a dump handler, parsing reads through its dump stream, which is closed only
			// after the object and its stream data are read.
			dumpStream = dumpHandler.createDumpStream(this, source);
			source = dumpStream;
		}
		DicomInputStream dicomIn = DcmLoad.createInStream(source);
		DicomObject dicomObject = dicomIn.readDicomObject();
		DicomStreamData dicomStreamData = DcmLoad.createDicomStreamData(
				dicomObject, dicomIn);
		dicomStreamData.read(dicomIn);
		if (dumpHandler != null) {
			dumpHandler.closeDumpStream(dumpStream, dicomObject);
		}

		List<IInstance> insts = DataBuilder.createIInstance(dicomObject);
		IStudy study = DataBuilder.mergeLWStudyInst(dataRoot, insts);
		// The series is found by the object's Series Instance UID in the study returned by the
		// merge.
		ISeries series = study.getSeries(dicomObject
				.getString(Tag.SeriesInstanceUID));
		DataLoader.handlePixelData(EventManager.getInstance(), series,
				dicomObject, dicomStreamData);
		DataBuilder.selectLWStudyInst(dataRoot, insts);
		return insts;
	}
}
