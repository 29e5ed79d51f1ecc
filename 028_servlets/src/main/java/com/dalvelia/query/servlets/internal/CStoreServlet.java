/*
 * Accepts uploaded files by POST, sent as a multipart form, a raw body, or a series of chunks.
 * Each readable file is passed as an "addData" event to "import.cstore" within an import session
 * id. The handler's per-file results are collected by series uid and returned as JSON with "id"
 * and "sers". When the query string has "aet", an "archive" event follows with aet, host, port and
 * an optional selection. Its report then replaces the series list in the response. Zip uploads are
 * opened, and each entry is handled as its own file.
 */
package com.dalvelia.query.servlets.internal;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.data.NonDicomReader;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.servlets.HeaderAccessInputStream;
import com.dalvelia.utils.servlets.ServletUtils;
import com.dalvelia.utils.servlets.UTF8toBinary;
import com.dalvelia.utils.stream.FlexByteArrayInputStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomCodingException;
import org.dcm4che2.io.DicomInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class CStoreServlet extends SecureServlet {

    protected static final int eventAddData = EventManager.getEventId("addData");
    protected static final int eventArchive = EventManager.getEventId("archive");
    protected static final int eventPutTemp = EventManager.getEventId("putTemp");
    protected static final int eventGetTemp = EventManager.getEventId("getTemp");

    /**
     * Static counter used only to build generated session ids, shared by every instance.
     */
    protected static int session = 0;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	if(!checkAccess(req, resp, "cstore")) return;

	Map<String, String> comms = ServletUtils.parseCommands(req.getQueryString());
	String sId = comms.get("id");
	if(sId == null) {
	    // Example: "CStore_3_<millis>_<0..1000>". The id is returned in the response, and a client
	    // that sends it back as "id" reaches the same EventManager instance in later requests.
	    sId = "CStore_"+(session++)+"_"+System.currentTimeMillis()+"_"+Math.round(Math.random()*1000);
	}
	JSONObject selection = null;
	byte[] msg = null;
	try {
	    Map<String, JSONObject> serInfos = new HashMap<>();
	    // A multipart body takes precedence. Otherwise "sel" is checked before "chunk", and a
	    // plain body is the fallback.
	    if(req.getContentType().startsWith("multipart/")) {
		handleMultipart(req, sId, serInfos);
	    } else {
		String fileName = comms.get("fn");
		String chunk = comms.get("chunk");
		String sel = comms.get("sel");
		if(sel != null) {
		    // A selection request stores no files, so serInfos stays empty and the selection only
		    // matters to the archive step below.
		    selection = handleSelection(req);
		} else if(chunk != null) {
		    String tmpUid = comms.get("tp");
		    handleJunked(req, sId, fileName, tmpUid, chunk, serInfos);
		} else {
		    handleSinglePart(req, sId, fileName, serInfos);
		}
			
	    } 
	    
	    // serInfos is keyed by series uid, so several files of one series give one entry, holding
	    // the last result received.
	    JSONObject response = new JSONObject();
	    response.put("id", sId);
	    JSONArray sers = new JSONArray();
	    response.put("sers", sers);
	    Iterator<JSONObject> itr = serInfos.values().iterator();
	    while(itr.hasNext()) {
		sers.put(itr.next());
	    }
	    msg = response.toString().getBytes();
	} catch(FileUploadException fue) {
	    System.out.println("RQ Params: "+req.getQueryString());
	    fue.printStackTrace();
	    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, fue.getMessage());
	    return;
	}
	
	// Import and archive can happen in the same request. selection is null unless "sel" was given.
	String aet = comms.get("aet");
	if(aet != null) {
	    String host = comms.get("host");
	    String port = comms.get("port");

	    IEvent archiveEvent = EventManager.getInstance(sId).createEvent(eventArchive);
	    archiveEvent.setPayload(new Object[]{aet, host, port, selection});
	    archiveEvent.setDestination(null, "import.cstore");
	    IResultInfo res = archiveEvent.sendSync();
	    JSONObject report = (JSONObject) res.get("report");
	    
	    JSONObject response = new JSONObject();
	    response.put("id", sId);
	    response.put("report", report);
	    
	    msg = response.toString().getBytes();
	}

	// The default header is written only after all import and archive work is done.
	writeDefaultHeader(resp);
	OutputStream out = resp.getOutputStream();
	out.write(msg);
	resp.setStatus(HttpServletResponse.SC_OK);
    }
    
    /**
     * Reads the whole body, decodes it with the platform default charset and parses it as a JSON
     * object.
     */
    protected JSONObject handleSelection(HttpServletRequest req) throws IOException {
	InputStream reqIn = req.getInputStream();
	byte[] contB = FileUtils.readFile(reqIn);
	String contS = new String(contB);
	return new JSONObject(contS);
    }

    /**
     * Every chunk except "-1" is stored with putTemp under the key fileName+tmpUid, for example
     * "a.dcm" and "x1" give "a.dcmx1". Chunk "-1" fetches the stored chunks with getTemp, appends
     * its own body, and processes the joined bytes as one file.
     */
    protected void handleJunked(HttpServletRequest req, String sId, String fileName, String tmpUid, String chunk, Map<String, JSONObject> serInfos) throws FileUploadException, IOException {
	InputStream reqIn = req.getInputStream();
	byte[] content = FileUtils.readFile(reqIn);
	String tp = fileName+tmpUid;
	if(!chunk.equals("-1")) {
	    IEvent putEvent = EventManager.getInstance(sId).createEvent(eventPutTemp);
	    putEvent.setPayload(new Object[] {tp, content});
	    putEvent.setDestination(null, "import.cstore");
	    putEvent.sendSync();
	} else {
	    IEvent getEvent = EventManager.getInstance(sId).createEvent(eventGetTemp);
	    getEvent.setPayload(tp);
	    getEvent.setDestination(null, "import.cstore");
	    IResultInfo res = getEvent.sendSync();
	    // The list returned by the handler is appended to directly, so it must be modifiable.
	    List<byte[]> contents = (List<byte[]>) res.get("chunks");
	    contents.add(content);
	    reqIn = new FlexByteArrayInputStream(contents);
	    // The joined chunks get the same UTF8toBinary wrapping as a single-part upload.
	    InputStream in = new UTF8toBinary(reqIn);
	    // Names ending in "/." are dropped only after their chunks have been fetched.
	    if(fileName.endsWith("/.")) return;
	    
	    handleData(in, fileName, sId, serInfos);
	}
    }
    
    protected void handleSinglePart(HttpServletRequest req, String sId, String fileName, Map<String, JSONObject> serInfos) throws FileUploadException, IOException {
	InputStream reqIn = req.getInputStream();
	InputStream in = new UTF8toBinary(reqIn);
	if(fileName.endsWith("/.")) return;
	
	handleData(in, fileName, sId, serInfos);
	
    }
 
    /**
     * Only parts with a non-empty file name are processed. The name is cut after the last '/' and
     * then after the last '\', so "dir\sub/a.dcm" becomes "a.dcm".
     */
    protected void handleMultipart(HttpServletRequest req, String sId, Map<String, JSONObject> serInfos) throws FileUploadException, IOException {
	FileItemIterator itr = new ServletFileUpload().getItemIterator(req);
	while (itr.hasNext()) {
	    FileItemStream item = itr.next();
	    String name = item.getName();
	    if(name != null && !name.isEmpty()) {
		int skipPath = name.lastIndexOf("/");
		if(skipPath >= 0) name = name.substring(skipPath+1);
		skipPath = name.lastIndexOf("\\");
		if(skipPath >= 0) name = name.substring(skipPath+1);
	    } else {
		continue;
	    }
	    if(name.endsWith("/."))
		continue;
	    
	    handleData(item.openStream(), name, sId, serInfos);
	}
    }
    
    /**
     * Handles two result shapes: a single series object that has "uid", or a zip result that maps
     * series uid to series object.
     */
    private void handleData(InputStream in, String fileName, String uid, Map<String, JSONObject> serInfos) throws IOException {
	JSONObject seriesObj = handleData(in, fileName, uid);
	if(seriesObj != null && seriesObj.has("uid")) {
	    String serUid = seriesObj.getString("uid");
	    serInfos.put(serUid, seriesObj);
	} else if(seriesObj != null) { // zip: series objects keyed by series uid
	    Iterator<?> keys = seriesObj.keys();
	    while(keys.hasNext()) {
		String serUid = (String) keys.next();
		serInfos.put(serUid, seriesObj.getJSONObject(serUid));
	    }
	}
    }

    /**
     * The first 132 bytes select the reader. "DICM" at offset 128 follows the 128-byte DICOM
     * preamble.
     */
    private JSONObject handleData(InputStream in, String fileName, String uid) throws IOException {
	HeaderAccessInputStream hIn = new HeaderAccessInputStream(in, 132);
	byte[] header = hIn.getHeader();
	JSONObject sers = null;
	if(header[128] == 'D' && header[129] == 'I' && header[130] == 'C' && header[131] == 'M') {
	    sers = handleSingleData(hIn, fileName, uid);
	} else if(header[0] == 'K' && header[1] == 'R' && header[2] == 'E' && header[3] == 'T' && header[4] == 'Z') {
	    sers = handleSingleData(hIn, fileName, uid);
	} else if(header[0] == 'P' && header[1] == 'K') { // zip
	    sers = new JSONObject();
	    ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(hIn));
	    ZipEntry entry;
	    while ((entry = zipIn.getNextEntry()) != null) {
		if (entry.isDirectory())
		    continue;
		String fName = entry.getName();
		fName = fName.substring(fName.lastIndexOf('/')+1);
		JSONObject ser = handleSingleData(zipIn, fName, uid);
		if(ser != null) sers.put(ser.getString("uid"), ser);
	    }
	} else if(header[0] == 'N' && header[1] == 'O' && header[2] == 'N' && header[3] == 'E') {
	    hIn.close();
	}		
	return sers;
    }

    /**
     * The third parameter is the import session id used to select the EventManager instance. If
     * DICOM parsing fails with a coding error or EOF, NonDicomReader is tried on the same stream.
     * Any failure there returns null.
     */
    private JSONObject handleSingleData(InputStream in, String fileName, String sId) throws IOException {
	DicomObject dcmObj = null;
	try {
	    DicomInputStream di = new DicomInputStream(in);
	    dcmObj = di.readDicomObject();
	} catch (DicomCodingException | EOFException e) {
	    try {
		NonDicomReader ndr = new NonDicomReader();
		dcmObj = ndr.readDicom(in, fileName, true);
	    } catch(Exception e1) {
		// unsupported file type
		return null;
	    }
	} 

	// The rest of a DICOMDIR is read and discarded so that a zip stream can move on to its next
	// entry.
	if(dcmObj.contains(0x00041200)) { //ignore DICOMDIR
	    FileUtils.readFile(in); // consume the rest of the stream
	    return null;
	}
	
	IEvent eventAdd = EventManager.getInstance(sId).createEvent(eventAddData);
	eventAdd.setPayload(dcmObj);
	eventAdd.setDestination(null, "import.cstore");
	IResultInfo res = eventAdd.sendSync();

	// The "context" JSON from the handler is the series info that callers collect by its "uid".
	return (JSONObject) res.get("context");
    }
}
