/*
 * Reads and writes remote/sysinf.xml for a client, acting as a SAX handler that fills the client's
 * SysInfo. startElement remembers the current tag and opens a Filesys for each dsk element.
 * characters stores the text under that tag, and writeFile emits the same tags so the output can
 * be read back. Reading appends disks to the existing collections without clearing them.
 */
package com.dalvelia.maintenance.internal.client.sys;

import com.dalvelia.maintenance.internal.client.ClientInfo;
import com.dalvelia.maintenance.internal.util.Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SysParser extends DefaultHandler {
	protected static final String SysInfFile = "remote"+File.separator+"sysinf.xml";
	
	// Internal tag names for parsing
	protected static final String TagOs = "os";
	protected static final String TagOsVer = "osver";
	protected static final String TagDsk = "dsk";
	protected static final String TagIP = "ip";
	protected static final String TagHostName = "hostname";
	
	protected SysInfo info;
	
	protected String tag;
	protected Filesys currFilesys = null;
	
	public SysParser(ClientInfo client) {
		if (client.infSys == null)
			client.infSys = new SysInfo();
		this.info = client.infSys;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		tag = qName;
		
		// Disks are added in document order, not sorted. A repeated name replaces the lookup
		// entry, while the list keeps both.
		if (tag.equals(TagDsk)) {
			currFilesys = new Filesys();
			currFilesys.name = attributes.getValue("name");
			
			info.filesysLookup.put(currFilesys.name, currFilesys);
			info.filesysSorted.add(currFilesys);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (tag == null)
			return;
		// Only the first text chunk after a start tag is used; if SAX splits a value, the later
		// chunks are dropped.
		String value = new String(ch, start, length);
		
		if (tag.equals(TagOs)) {
			info.os = value;
		} else if (tag.equals(TagOsVer)) {
			info.ov = value;
			
		} else if (tag.equals(TagDsk)) {
			// The text must be a plain number; whitespace or other text makes parseLong throw
			// NumberFormatException.
			currFilesys.space = Long.parseLong(value);
		} else if (tag.equals(TagIP)) {
			info.ip = value;
		} else if (tag.equals(TagHostName)) {
			info.nm = value;
		}
		
		// There is no endElement handler, so clearing the tag keeps whitespace between elements,
		// e.g. after </os>, from overwriting the value just read.
		tag = null;
	}
	
	public void readFile(File cFolder) throws Exception {
		File sFile = new File(cFolder + File.separator + SysInfFile);
		if (!sFile.exists())
			return;
		
		Parser.getParser().parse(sFile, this);
	}
	
	public void writeFile(File cFolder) throws IOException {
		File sFile = new File(cFolder + File.separator + SysInfFile);
		// The remote subfolder must already exist.
		FileOutputStream fOut = new FileOutputStream(sFile);
		this.writeFile(fOut);
		fOut.close();
	}
	
	public void writeFile(OutputStream fOut) throws IOException {
		StringBuilder buf = new StringBuilder();
		buf.append("<sysinf>\n");
		buf.append("  <os>").append(info.os).append("</os>\n");
		buf.append("  <osver>").append(info.ov).append("</osver>\n");
		buf.append("  <ip>").append(info.ip).append("</ip>\n");
		buf.append("  <hostname>").append(info.nm).append("</hostname>\n");
		buf.append("  <dsks>\n");
		for (int i=0;i<info.filesysSorted.size();i++)
			buf.append("    <dsk name=\"").append(info.filesysSorted.get(i).name).append("\" >").append(info.filesysSorted.get(i).space).append("</dsk>\n");
		buf.append("  </dsks>\n");
		buf.append("</sysinf>\n");
		fOut.write(buf.toString().getBytes());
	}
}
