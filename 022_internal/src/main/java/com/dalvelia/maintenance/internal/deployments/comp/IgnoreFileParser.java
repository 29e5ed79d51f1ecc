/*
 * SAX handler that reads an XML ignore file into a map from file name to comparator. An ignore
 * element with comp="text" registers a CompText, and each nested seg element adds a segment to it.
 * The segment's from, value and to fields are then filled from the character data the parser
 * reports inside those tags.
 */
package com.dalvelia.maintenance.internal.deployments.comp;

import com.dalvelia.maintenance.internal.util.Parser;
import com.dalvelia.utils.xml.XmlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IgnoreFileParser extends DefaultHandler {
	
	protected static final String TagIgnore = "ignore";
	
	protected static final String TagSeg = "seg";
	protected static final String TagFrom = "from";
	protected static final String TagValue = "value";
	protected static final String TagTo = "to";
	
	protected Map<String, IComp> comps = new HashMap<String, IComp>();
	
	protected String tag;
	
	protected IComp currComp;
	protected CompText.Segment currSeg;
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		tag = qName;
		
		if (tag.equals(TagIgnore)) {
			String file = attributes.getValue("file");
			String type = attributes.getValue("comp");
			// Entries with any other comp value are not registered, so DeployComps compares those
			// files byte for byte.
			if ("text".equals(type)) comps.put(file, currComp = new CompText());
		}
		else if (tag.equals(TagSeg)) {
			((CompText) currComp).add(currSeg = new CompText.Segment());
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		if (currComp == null) return;
		if (tag == null) return;
		String value = new String(ch, start, length);
		if (currSeg != null) {
			if (tag.equals(TagFrom)) currSeg.from = XmlUtils.append(currSeg.from, value.getBytes());
			else if (tag.equals(TagValue)) currSeg.value = XmlUtils.append(currSeg.value, value.getBytes());
			else if (tag.equals(TagTo)) currSeg.to = XmlUtils.append(currSeg.to, value.getBytes());
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Clearing the tag stops whitespace between elements from being added to the last segment
		// field.
		tag = null;
	}

	public Map<String, IComp> readFile(File iFile) throws Exception {
		// A missing file yields an empty map rather than an error.
		if (!iFile.exists()) return comps;
		Parser.getParser().parse(iFile, this);
		return comps;
	}

}
