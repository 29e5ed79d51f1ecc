/*
 * Persists which deployment is selected as a small XML file in the deployments folder. Writing
 * emits the selected index inside a selected element. Reading runs a SAX parse with this handler,
 * which records the latest start tag and parses the next character chunk under a selected tag as
 * the index.
 */
package com.dalvelia.maintenance.internal.deployments;

import com.dalvelia.maintenance.internal.util.Parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DepParser extends DefaultHandler {

	protected static final String DepInfFile = "deployments.xml";
	
	protected static final String TagSelected = "selected";

	protected static File getDepInfFile(File dFolder) {
		return new File(dFolder + File.separator + DepInfFile);
	}

	protected String tag;
	protected Deployments deployments;
	
	public DepParser(Deployments deployments) {
		this.deployments = deployments;
	}
	
	
	// reading *******************************
	
	public void readFile(File dFolder) throws Exception {
		File dFile = new File(dFolder + File.separator + DepInfFile);
		// With no file, the selection in Deployments is left as it was.
		if (!dFile.exists()) return;
		Parser.getParser().parse(dFile, this);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		tag = qName;
	}

	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (tag == null) return;
		String value = new String(ch, start, length);
		
		if (tag.equals(TagSelected)) deployments.selectedDeployment = Integer.parseInt(value);
		
		// Clearing the tag means only the first character chunk after a start tag is used, so the
		// whitespace after closing tags is ignored.
		tag = null;		
	}

	
	//  writing ******************************
	
	public void writeFile(File dFolder) throws IOException {
		File dFile = new File(dFolder + File.separator + DepInfFile);
		FileOutputStream fOut = new FileOutputStream(dFile);
		writeFile(fOut);
		fOut.close();
	}
	
	public void writeFile(OutputStream fOut) throws IOException {
		StringBuilder buf = new StringBuilder();
		buf.append("<depinf>\n");

		buf.append("  <selected>").append(deployments.selectedDeployment).append("</selected>\n");
		
		buf.append("</depinf>\n");
		fOut.write(buf.toString().getBytes());
	}
}
