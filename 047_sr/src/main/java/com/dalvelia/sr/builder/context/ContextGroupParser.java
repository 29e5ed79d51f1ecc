/*
 * SAX handler that fills a map supplied by the caller. Each cid element starts a new ContextGroup
 * keyed by its id attribute. Each code element adds its s and c attributes to the group started
 * most recently. Other elements are ignored.
 */
package com.dalvelia.sr.builder.context;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContextGroupParser extends DefaultHandler {
	protected static final String TagCid = "cid";
	protected static final String TagCode = "code";
	
	protected Map<String, ContextGroup> groups;
	protected ContextGroup currGroup;
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if(TagCid.equals(qName)) {
			String grpId = attributes.getValue("id");
			String grpName = attributes.getValue("name");
			// A repeated id replaces the earlier group in the map.
			groups.put(grpId, currGroup = new ContextGroup(grpId, grpName));
		} else if(TagCode.equals(qName)) {
			String s = attributes.getValue("s");
			String c = attributes.getValue("c");
			// A code element that comes before any cid finds currGroup null. The resulting
			// exception ends parsing and is printed by read.
			currGroup.add(s, c);
		}
	}
	
	public void read(InputStream in, Map<String, ContextGroup> groups) {
		this.groups = groups;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			// External general and parameter entities are turned off, so the parser does not
			// resolve them.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.newSAXParser().parse(in, this);
		} catch (Exception spe) {
			spe.printStackTrace();
		}
	}
}
