/*
 * Parses a multipart stream from the g.tec connector and turns each part into a synchronous event
 * to "streaming.neuro". receive first skips the preamble up to the opening boundary, then repeats
 * header, body and boundary until the closing boundary appears. A text/plain part is read as a
 * JSON object and sent as stream.start. An application/octet-stream part is sent as raw bytes with
 * its extra headers as stream.next, and the closing boundary sends stream.end. The current part's
 * state lives in fields that readHeader resets, so the steps must run in this order on one thread.
 */
package com.dalvelia.servlets.streaming;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helper class to receive multi-part mime frames from the g.tec connector.
 * 
 * */
public class StreamingReceiverGtec {

	
	protected static final int eventStreamingStart 	= EventManager.getEventId("stream.start");
	protected static final int eventStreamingNext 	= EventManager.getEventId("stream.next");
	protected static final int eventStreamingEnd 	= EventManager.getEventId("stream.end");
	
	/**
	 * Upper limit on the lines read for the preamble or for one part header.
	 */
	protected static final int MaxHeader = 128;
	protected static final int ContentJSON = 0;
	protected static final int ContentBinary = 1;
	
	protected String sId;
	protected InputStream in;
	protected String boundaryCont;
	protected String boundaryEnd;
	
	protected int contentLength;
	protected int contentType;
	protected Map<String, String> contentHeader;
	
	protected EventManager man;

	
	public StreamingReceiverGtec(String sId, InputStream in, String boundary) {
		this.sId = sId;
		this.in = in;
		// With boundary "abc", parts are separated by "--abc" and the stream ends with "--abc--".
		this.boundaryCont = "--"+boundary;
		this.boundaryEnd = "--"+boundary+"--";
		man = EventManager.getInstance(sId);
	}
	
	
	public void receive() throws Exception {
		readPreamble();
		boolean goOn = true;
		while(goOn) {
			readHeader();
			readData();
			goOn = readBoundary();
		}
	}

	
	protected void readPreamble() throws Exception {
		// read until we hit the boundary string
		int itr = 0;
		// Stops after MaxHeader lines whether or not the boundary was found; a match needs the
		// line to end with the boundary.
		while(itr < MaxHeader) {
			String content = readHeaderLine();
			if (content.length()>=boundaryCont.length() && content.endsWith(boundaryCont)) return;
			++itr;
		}
	}
	
	
	protected boolean readHeader() throws Exception {
		// read until we read an empty line
		int itr = 0;
		contentLength = -1;
		contentType = -1;
		// Every part starts with fresh values, so a header cannot inherit type or length from the
		// previous part.
		contentHeader = new HashMap<String, String>();
		while (itr < MaxHeader) {
			String content = readHeaderLine();
			// An empty line ends the header block, as in MIME.
			if (content.isEmpty()) break; 
			int idx = content.indexOf(':');
			String tag = content.substring(0, idx).trim();
			String val = content.substring(idx+1).trim();
			// parse content (length and type) and copy header information
			if ("Content-Type".equals(tag)) {
				if ("text/plain".equals(val)) contentType = ContentJSON;
				else if ("application/octet-stream".equals(val)) contentType = ContentBinary;
				else throw new Exception("Content-Type not supported: "+val);
			}
			else if ("Content-Length".equals(tag)) {
				contentLength = Integer.parseInt(val);
				if (contentLength < 0) throw new Exception("Illegal Content-Length: "+val);
			}
			else {
				// Headers other than type and length are kept and passed along with binary
				// payloads.
				contentHeader.put(tag, val);
			}
			++itr;
		}
		if (contentLength == -1) throw new Exception("Missing Content-Length");
		if (contentType == -1) throw new Exception("Missing Content-Type");
		return true;
	}

	
	protected byte[] headerBuf = new byte[8192];
	/**
	 * Reads raw bytes up to a line feed and drops one trailing carriage return; lines longer than
	 * 8192 bytes throw. End of input is allowed only if the partial line starts with "--", so a
	 * final boundary needs no line break.
	 */
	protected String readHeaderLine() throws Exception {
		int len = 0;
		int ch;
		for (ch = in.read(); ch >= 0 && ch != 0x0a; ch = in.read()) {
			if (len >= headerBuf.length) throw new Exception("Header line too long");
			headerBuf[len] = (byte)(ch & 0xff);
			len++;
		}
		if (len >= 1 && headerBuf[len-1] == '\r') --len;
		// Bytes are decoded with the platform default charset.
		String content = new String(headerBuf, 0, len);
		if (ch < 0 && !content.startsWith("--")) throw new EOFException("While parsing the header");
		return content;
	}
	
	protected void readData() throws Exception {
		if (contentType == ContentBinary) readBinary();
		else if (contentType == ContentJSON) readJSON();
		else throw new Exception("Unknown Content Type reading data.");
	}
	
	
	/**
	 * Reads exactly contentLength bytes in chunks of at most 8192, so 20000 bytes take at least
	 * three reads, e.g. 8192, 8192 and 3616. Running out of input first throws EOFException.
	 */
	private void readContent(ByteArrayOutputStream data, String eofMsg) throws Exception {
		byte[] chunk = new byte[8192];
		int remaining = contentLength;
		while (remaining > 0) {
			int r = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (r<0) throw new EOFException(eofMsg);
			data.write(chunk, 0, r);
			remaining -= r;
		}
	}
	
	
	protected void readJSON() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(contentLength, 8192));
		try {
			readContent(data, "While reading json object");
			JSONObject dcm = new JSONObject(new String(data.toByteArray()));
			IEvent start = man.createEvent(eventStreamingStart);
			start.setPayload(dcm);
			start.setDestination(null, "streaming.neuro");
			start.sendSync();
			
		}
		catch(Throwable th) {
			// Prints the received text for diagnosis and rethrows the error, which stops receive.
			System.out.println("Error parsing json object: "+th.getMessage());
			System.out.println("I received:\n"+new String(data.toByteArray()));
			throw th;
		}
	}

	
	protected void readBinary() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(contentLength, 8192));
		readContent(data, "While reading json object");
		byte[] buf = data.toByteArray();
		// The payload is the extra headers followed by the bytes.
		Object[] pl = new Object[] {contentHeader, buf}; 
		IEvent start = man.createEvent(eventStreamingNext);
		start.setPayload(pl);
		start.setDestination(null, "streaming.neuro");
		start.sendSync();
	}
	
	
	protected boolean readBoundary() throws Exception {
		// must be first
		String content = readHeaderLine();
		// The line break that ends the body comes before the boundary line, so this first line
		// must be empty.
		if (!content.isEmpty()) throw new Exception("Missing CR/LF after data");
		// must be second, but don't have to be at the same time
		content = readHeaderLine();
		if (!content.startsWith(boundaryCont)) throw new Exception("Missing boundary");
		// boundaryEnd starts with boundaryCont, so the closing boundary also passes the check
		// above and is told apart only here.
		boolean continu = !content.startsWith(boundaryEnd);
		if (!continu) {
			IEvent start = man.createEvent(eventStreamingEnd);
			start.setPayload(true);
			start.setDestination(null, "streaming.neuro");
			start.sendSync();
		}
		return continu;
	}
}
