/*
 * Passes a JSON-described DICOM object between two requests. A POST with cmd=download converts the
 * body to DICOM, writes it into memory and parks it in contents under "uid". A GET with
 * cmd=download and the same uid waits up to about 10 s, then removes it and returns it as
 * "hp.dcm". A POST with cmd=store instead streams the object to the local
 * "/va/cmd/hanging?cmd=store" endpoint and maps that endpoint's status. checkMap drops parked
 * entries older than 10 s after each download POST.
 */
package com.dalvelia.query.servlets.internal;

import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.dicom.util.DcmUtils;
import com.dalvelia.utils.access.APIKey;
import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.servlets.ServletUtils;
import com.dalvelia.web.common.AppComm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.json.JSONObject;

public class HpEditorServlet extends SecureServlet {
    
    /**
     * time is the moment the entry was parked and is what checkMap uses for expiry.
     */
    protected static class DownloadContent {
	public long time;
	public byte[] content;
	
	public DownloadContent(long time, byte[] content) {
	    this.time = time;
	    this.content = content;
	}
    }

    /**
     * Shared by all requests. Its monitor is what the waiting GET and the notifying POST
     * synchronise on.
     */
    protected Map<String, DownloadContent> contents = new HashMap<>();
    
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	writeDefaultHeader(resp);
	if(!checkAccess(req, resp, "hpeditor")) return;
	Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
	String cmd = commands.get("cmd");
	if("download".equals(cmd)) {
	    String uid = commands.get("uid");
	    System.out.println("Download - request: "+uid);
	    DownloadContent dc = null;
	    long time = System.currentTimeMillis();
	    // The loop ends once content is found or 10 s have passed since the request started. Each
	    // wait is cut short by notifyAll from doPost, and the uid is checked again after every
	    // wake-up. remove means each parked entry is served at most once.
	    while(dc == null && time > (System.currentTimeMillis()-10000)) { // wait 10 s for the dicom export
		synchronized (contents) {
		    dc = contents.remove(uid);
		    if(dc == null) {
			try {
			    contents.wait(10000);
			} catch(InterruptedException e) {}
		    }
		}
	    }
	    if(dc != null) {
		resp.setHeader("Content-Disposition", "attachment; filename=\"hp.dcm\"");
        	OutputStream out = resp.getOutputStream();
        	out.write(dc.content);
        	resp.setStatus(HttpServletResponse.SC_OK);
	    } else {
		// If nothing arrived in time, the response is a 500 with an empty body.
		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    }
	}
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	writeDefaultHeader(resp);
	if(!checkAccess(req, resp, "hpeditor")) return;
	Map<String, String> commands = ServletUtils.parseCommands(req.getQueryString());
	InputStream reqIn = req.getInputStream();
	byte[] content = FileUtils.readFile(reqIn);
	String cont = new String(content);
	JSONObject json = new JSONObject(cont);
	DicomObject hp = DcmUtils.toDcm(json);
	// The transfer syntax element is set on the dataset before either branch writes it.
	hp.putString(Tag.TransferSyntaxUID, VR.UI, UID.ImplicitVRLittleEndian);
	String cmd = commands.get("cmd");
	if("download".equals(cmd)) {
	    try {
		String uid = commands.get("uid");
		System.out.println("Download - prepare: "+uid+"\n"+hp);
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DicomOutputStream dOut = new DicomOutputStream(bOut);
		// writeDataset writes only the dataset in implicit VR little endian, whereas the store
		// branch uses writeDicomFile.
		dOut.writeDataset(hp, UID.ImplicitVRLittleEndian);
		byte[] msg = bOut.toByteArray();
		dOut.close();
		contents.put(uid, new DownloadContent(System.currentTimeMillis(), msg));
		synchronized (contents) {
		    // Wakes every waiting GET, and each one checks for its own uid.
		    contents.notifyAll();
		}
		resp.setStatus(HttpServletResponse.SC_OK);
		checkMap();
	    } catch(Throwable th) {
		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    }
	} else if("store".equals(cmd)) {
	    try {
		// The request to the local endpoint carries an API key built from the base location and
		// has a 10 s connect timeout.
		HttpURLConnection con = AppComm.getInstance().openLocalConnection("/va/cmd/hanging?cmd=store");
		con.setRequestProperty("api.key", APIKey.createAPIKey(AppComm.getInstance().getBaseLocation()));
		con.setRequestProperty("content-type", "application/octet-stream");
		con.setConnectTimeout(10000);
		con.setDoOutput(true);
		con.connect();
		OutputStream out = con.getOutputStream();
		DicomOutputStream dOut = new DicomOutputStream(out);
		dOut.writeDicomFile(hp);
		dOut.close();
		int code = con.getResponseCode();
		// Any 2xx code, for example 204, becomes 200. Any other code, such as 404, becomes 500.
		resp.setStatus(code >= 200 && code < 300 ? HttpServletResponse.SC_OK : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    } catch(Throwable th) {
		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    }
	}
    }
    
    /**
     * With maxTime set to now minus 10000 ms, an entry parked at t is removed by a call made after
     * t+10000. This also clears downloads that were never fetched.
     */
    protected void checkMap() {
	long maxTime = System.currentTimeMillis()-10000;
	synchronized (contents) {
	    Iterator<Map.Entry<String, DownloadContent>> itr = contents.entrySet().iterator();
	    while(itr.hasNext()) {
		Map.Entry<String, DownloadContent> ele = itr.next();
		DownloadContent dc = ele.getValue();
		if(dc.time < maxTime) {
		    itr.remove();
		} 
		if(dc.time < maxTime)
		    System.out.println("removed: "+ele.getKey());
	    }
	}
    }
}
