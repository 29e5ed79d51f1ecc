/*
 * Loads and saves the set of devices installed at a client as a small XML file in the client's
 * folder. The constructor binds to the client's DevInfo, creating one if absent, so readFile fills
 * that shared object in place. During parsing, the text of each device element becomes a key
 * mapped to an empty JSON object, and writeFile emits one device element per key.
 */
package com.dalvelia.maintenance.internal.client.dev;

import com.dalvelia.maintenance.internal.client.ClientInfo;
import com.dalvelia.maintenance.internal.util.Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and writes the device info file of a client.
 * 
 */
public class DevParser extends DefaultHandler {

	protected String tag;
	protected DevInfo info;
		
	protected static final String DevInfFile = "devinf.xml";
	protected static final String TagDevice = "device";
	
	public DevParser(ClientInfo.AppSrvInfo client) {
		if(client.infDev == null)
			client.infDev = new DevInfo();
		
		this.info = client.infDev;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Remembered so the next characters callback knows which element its text belongs to.
		tag = qName;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		
		if (tag == null)
			return;

		String value = new String(ch, start, length);
		if (tag.equals(TagDevice)) {
			info.devicesInstalled.put(value.trim(), new JSONObject());
		} 

		
		// Cleared after the first text chunk, so whitespace between elements and any later chunk
		// of the same element are ignored.
		tag = null;
	}
	
	public void readFile(File cFolder) throws Exception {
		
		File sFile = new File(cFolder + File.separator + DevInfFile);
		// A missing file leaves the current device set unchanged.
		if (!sFile.exists())
			return;
		
		Parser.getParser().parse(sFile, this);
		
	}
	
	public void writeFile(File cFolder) throws IOException {
		
		File sFile = new File(cFolder + File.separator + DevInfFile);
		sFile.getParentFile().mkdir();
		
		FileOutputStream fOut = new FileOutputStream(sFile);
		writeFile(fOut);
		fOut.close();
		
	}
	
	/**
	 * Writes keys in the JSONObject's iteration order and leaves the stream open; the caller
	 * closes it.
	 */
	public void writeFile(OutputStream fOut) throws IOException {
		Iterator<String> itr = info.devicesInstalled.keys();
		StringBuilder buf = new StringBuilder();
		buf.append("<").append("devinf")	.append(">\n");
		buf.append("  <devices>\n");
		while(itr.hasNext())
			buf.append("    <").append(TagDevice).append(">").append(itr.next()).append("</").append(TagDevice).append(">\n");
		
		buf.append("  </devices>\n");
		buf.append("</").append("devinf")	.append(">\n");
		fOut.write(buf.toString().getBytes());
	}
	
}
