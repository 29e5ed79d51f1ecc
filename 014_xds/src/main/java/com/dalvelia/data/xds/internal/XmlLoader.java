/*
 * Sends a SOAP retrieve request as a multipart/related XOP message by HTTP POST, and splits the
 * multipart response into parts for subclasses. loadData(M,...) builds and posts the request, then
 * takes the response boundary from its Content-Type header. It passes the stream to
 * loadData(InputStream,...), which calls parseForm for each part and loadData(DicomStreamData,...)
 * for each non-null result. The static helpers parse CRLF lines, SOAP envelopes with registry
 * errors, and DICOM parts. Each instance holds fallback patient, study and series identifiers made
 * at construction.
 */
package com.dalvelia.data.xds.internal;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.data.DataLoadingException;
import com.dalvelia.data.DumpHandler;
import com.dalvelia.data.IDataHandler;
import com.dalvelia.data.SubOperationResult;
import com.dalvelia.data.util.HttpsLoadingUtils;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.util.DcmLoad;
import com.dalvelia.event.EventManager;
import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.itr.StreamIterator;
import com.dalvelia.utils.stream.PerformanceTraceInputStream;
import com.dalvelia.utils.string.ChS;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for loaders that retrieve XDS documents with a SOAP request over HTTP.
 * 
 * @param <M> the retrieve message type
 */
public abstract class XmlLoader<M extends IRetrieveMsg> {

    private static final Logger Log = LoggerFactory.getLogger(XmlLoader.class);
    protected static final int eventSuccessPixels = EventManager.getEventId("successPixels");
    protected static final String BoundaryStrDef = "--PART-SAMPLEVENDOR-XXXXXXXXXXXXXXXXXXXXXX1234567890";

    /**
     * Filled lazily by getBoundary() and then shared by all loaders.
     */
    protected static String boundaryStr;

    /**
     * Reads dicom.xds.boundary from the configuration on first use, and falls back to the default
     * if that throws. The result is cached, so later configuration changes are not seen.
     */
    protected static String getBoundary() {
        if (boundaryStr == null) {
            try {
                boundaryStr = ConfigAccess.getConfig().getString("dicom.xds.boundary");
            } catch (Throwable th) {
                // no configuration available, use the default
                boundaryStr = BoundaryStrDef;
            }
        }
        return boundaryStr;
    }

    /**
     * Extracts the boundary from the first Content-Type value, trying three spellings of the
     * header name. For multipart/related; boundary="abc";type=x it yields abc: a leading quote is
     * skipped, and the value ends at the next quote or semicolon, or at the end of the string.
     */
    protected static String getBoundary(Map<String, List<String>> header) {
        List<String> contentTypes = header.get("Content-Type");
        if (contentTypes == null) {
            contentTypes = header.get("Content-type");
        }
        if (contentTypes == null) {
            contentTypes = header.get("content-type");
        }
        String contentType = contentTypes.get(0);
        int from = contentType.indexOf("boundary=");
        if (from < 0) {
            throw new RuntimeException("Boundary start not found in: " + contentType);
        }
        from += "boundary=".length();
        if (contentType.charAt(from) == '"') {
            from++;
        }
        int to = contentType.length();
        int t = contentType.indexOf('"', from);
        // Any found index lies past "boundary=", so t > 0 just means the character was found.
        if (t > 0) {
            to = Math.min(to, t);
        }
        t = contentType.indexOf(';', from);
        if (t > 0) {
            to = Math.min(to, t);
        }
        return contentType.substring(from, to);
    }

    /**
     * Reads one line ending in CR and consumes the next byte as its LF. Each byte becomes one
     * char, so only single-byte text stays intact. Returns null only when the stream is already at
     * its end, and a last line without CR is still returned.
     */
    protected static String parseLine(InputStream stream) throws Exception {
        StringBuilder b = new StringBuilder();
        int read = stream.read();
        while (read != -1 && read != '\r') {
            b.append((char) read);
            read = stream.read();
        }
        if (read < 0) {
            if (b.length() == 0) {
                return null;
            }
            return b.toString();
        }
        stream.read(); // eat \n
        return b.toString();
    }

    private static final String RegistryError = "<RegistryError";
    private static final String CodeContext = "codeContext=\"";

    /**
     * Reads the stream to its end line by line, collecting each codeContext value that follows a
     * <RegistryError tag; two errors with codeContext "A" and "B" give "A, B". The envelope is
     * logged at debug level. If any error was found, the lines are printed and a
     * DataLoadingException is thrown.
     */
    protected static void parseEnvelope(InputStream stream) throws Exception {
        String sId = EventManager.getInstance().getSessionId();
        List<String> lines = new LinkedList<String>();
        String errors = null;
        String answer = parseLine(stream);
        while (answer != null) {
            lines.add(answer);
            int idxErr = answer.indexOf(RegistryError);
            while (idxErr >= 0) {
                int idxErrMsgBeg = answer.indexOf(CodeContext, idxErr + RegistryError.length());
                int idxErrMsgEnd = answer.indexOf("\"", idxErrMsgBeg + CodeContext.length());
                String error = answer.substring(idxErrMsgBeg + CodeContext.length(), idxErrMsgEnd);
                errors = errors == null ? error : errors + ", " + error;

                // Searching again after the closing quote finds further errors on the same line.
                idxErr = answer.indexOf(RegistryError, idxErrMsgEnd + 1);
            }
            answer = parseLine(stream);
        }
        if (Log.isDebugEnabled()) {
            Log.debug("SOAP Envelope:\n" + linesToString(lines));
        }
        if (errors != null) {
            Log.error("{" + sId + "} Error: " + errors + ", XDSI Repository answers:");
            for (int i = 0; i < lines.size(); i++) {
                System.out.println("{" + sId + "}  " + lines.get(i));
            }
            throw new DataLoadingException(null, "XDS Repository Error", errors, null);
        }
    }

    protected static String linesToString(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            sb.append(lines.get(i));
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Skips the part headers up to the first empty line, then reads the rest of the stream as a
     * DICOM object and its following data through DcmLoad.
     */
    protected static DicomStreamData parseDicom(InputStream stream) throws Exception {
        // Stops also if the stream ends first, since parseLine then returns null.
        String line;
        while ((line = parseLine(stream)) != null && !"".equals(line)) {
            // eat header
        }
        DicomInputStream di = DcmLoad.createInStream(new BufferedInputStream(stream));
        DicomObject dcm = di.readDicomObject();
        DicomStreamData dsd = DcmLoad.createDicomStreamData(dcm, di);
        dsd.read(di);
        return dsd;
    }

    protected static byte[] parseUnknown(InputStream stream) throws Exception {
        return FileUtils.readFile(stream);
    }

    protected static final String CRLF = new String("\r\n");
    protected IRoot dataRoot;
    protected String hpHandlerDirective;
    protected String defPatId;
    protected String defStyUid;
    protected String defSerUid;

    protected String chan;
    protected List<IDataHandler> dataHandlers = new ArrayList<IDataHandler>();

    /**
     * The default patient id is "VA" plus the current milliseconds, and the study and series UIDs
     * are new for each instance, so two loaders get different defaults.
     */
    public XmlLoader(IRoot dataRoot, String hpHandlerDirective, String chan) {
        this.dataRoot = dataRoot;
        this.hpHandlerDirective = hpHandlerDirective;
        this.chan = chan;
        defPatId = "VA" + System.currentTimeMillis();
        defStyUid = VaUIDUtils.createUID();
        defSerUid = VaUIDUtils.createUID();
    }

    public void loadData(M msg, DumpHandler dumpHandler, SubOperationResult sub) {
        try {
            StringBuilder buf = new StringBuilder();
            // The body is one MIME part holding the SOAP request, opened with "--boundary" and
            // closed with "--boundary--". Its CONTENT-ID must match the start parameter of the
            // content-type header set below.
            buf.append("--").append(getBoundary()).append(CRLF);
            buf.append("CONTENT-TYPE: application/xop+xml;charset=utf-8;type=\"application/soap+xml\"").append(CRLF);
            buf.append("CONTENT-ID: <faf78693-046a-476d-960c-fd5278ae6e24>").append(CRLF);
            buf.append("CONTENT-TRANSFER-ENCODING: binary").append(CRLF);
            buf.append(CRLF);
            buf.append(msg.getRequest());
            buf.append(CRLF);
            buf.append("--").append(getBoundary()).append("--");
            // Encoded with the platform default charset; content-length is taken from this byte
            // count.
            byte[] msgBytes = buf.toString().getBytes();

            Log.info("{" + EventManager.getInstance().getSessionId() + "} XDS Request: " + msg.getUrl());
            if (Log.isDebugEnabled()) {
                Log.debug("SOAP Request:\n" + new String(msgBytes, ChS.UTF8));
            }

            URL url = new URL(msg.getUrl());

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // SSL validation and the client keystore are set from the dicom.xds configuration keys
            // before the connection is used.
            HttpsLoadingUtils.checkSuppress(conn, "dicom.xds.doSSLvalidation");
            HttpsLoadingUtils.checkCertificate(conn, "dicom.xds.ksLoc", "dicom.xds.ksPwd");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type",
                    "multipart/related;type=\"application/xop+xml\"; boundary=\"" + getBoundary() + "\";start-info=\"application/soap+xml\"; start=\"<faf78693-046a-476d-960c-fd5278ae6e24>\"");
            conn.setRequestProperty("content-length", "" + msgBytes.length);
            conn.setRequestProperty("x-requested-with", "XMLHttpRequest");
            conn.setRequestProperty("SOAPAction", "\"\"");
            conn.setDoOutput(true); // POST style expected
            conn.setDoInput(true);
            OutputStream out = conn.getOutputStream();
            out.write(msgBytes);
            out.close();

            // The body is written before the response code is read. Any code other than 200
            // becomes a DataLoadingException carrying the server's message.
            int responseCode = conn.getResponseCode();

            if (responseCode != 200) {
                Log.error(conn.getResponseMessage() + " " + url.toString());
                throw new DataLoadingException(null, "Connection error", "Http error: " + conn.getResponseMessage(), "Trying connecting to " + url.toString());
            } else {
                Map<String, List<String>> header = conn.getHeaderFields();
                // The response carries its own boundary, which may differ from the one in the
                // request.
                String boundary = getBoundary(header);

                loadData(conn.getInputStream(), boundary, msg, dumpHandler, sub);
            }
        } catch (DataLoadingException dle) {
            throw dle;
        } catch (Throwable th) {
            Log.error("Exception in XDS Request.", th);
            Log.error(EventManager.getInstance().getSessionId() + "  I have sent:");
            Log.error(msg.getRequest());
            throw new DataLoadingException(null, "XDS loading failed", "Reason: " + th.toString() + ", trying to connect to " + msg.getUrl(), null);

        }
    }

    /**
     * Splits the stream on "--" plus the boundary, with 16 KiB passed to StreamIterator, and lets
     * parseForm turn each part into data or null. Non-null data goes to the subclass. Warnings are
     * added to sub and timing is logged. If no part produced data, a DataLoadingException carries
     * the warning from sub.
     */
    public void loadData(InputStream in, String boundary, M msg, DumpHandler dumpHandler, SubOperationResult sub) throws Exception {
        List<String> warnings = new ArrayList<String>();
        boolean atLeastOne = false;

        long time = System.currentTimeMillis();
        in = new PerformanceTraceInputStream(in);
        StreamIterator multiItr = new StreamIterator(in, "--" + boundary, 16 * 1024);
        while (multiItr.hasNext()) {
            Iterator<byte[]> itr = multiItr.next();
            DicomStreamData d = parseForm(itr, msg, warnings);
            if (d != null) {
                loadData(d, msg, dumpHandler, sub);
                atLeastOne |= true;
            }
        }

        sub.addWarnings(warnings);
        if (in instanceof PerformanceTraceInputStream) {
            PerformanceTraceInputStream pIn = (PerformanceTraceInputStream) in;
            Log.info("{" + EventManager.getInstance().getSessionId() + "} Total time: " + (System.currentTimeMillis() - time) + "ms Stream time: " + pIn.getSpentTimeMs() + "ms single: " + pIn.getSingleAccesses() + " buffer: "
                    + pIn.getBufferAccesses());
        }
        if (!atLeastOne) {
            throw new DataLoadingException(null, "XDS loading failed", "No usable data retrieved in XDS response", sub.readWarning());
        }
    }

    /**
     * Returns null for a part to skip, and may add messages to warnings, which loadData passes to
     * sub.
     */
    protected abstract DicomStreamData parseForm(Iterator<byte[]> itr, M msg, List<String> warnings) throws Exception;

    /**
     * Receives each non-null result of parseForm, in stream order.
     */
    protected abstract void loadData(DicomStreamData d, M msg, DumpHandler dumpHandler, SubOperationResult sub);

    public List<IDataHandler> getDataHandlers() {
        return dataHandlers;
    }
}
