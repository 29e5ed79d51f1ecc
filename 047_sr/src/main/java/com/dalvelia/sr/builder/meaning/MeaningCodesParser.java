/*
 * Parses an XML stream of schema and code elements into two caller-supplied maps keyed by schema
 * id: code to meaning and code to abbreviation. read stores the maps and runs the SAX parse, which
 * calls startElement for each element. Code elements are added to the maps of the most recently
 * opened schema, so each code element needs a schema element before it.
 */
package com.dalvelia.sr.builder.meaning;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MeaningCodesParser extends DefaultHandler {

	static protected final String TagSchema = "schema";
	static protected final String TagCode = "code";

	/**
	 * Set by read and shared with the caller, who reads the results from it after parsing.
	 */
	protected Map<String,Map<String,String>> meanings;

	protected Map<String,Map<String,String>> abbrevs;

	/**
	 * Maps of the last schema element seen; startElement replaces them at each new schema element.
	 */
	protected Map<String,String> currM;
	protected Map<String,String> currA;

	public MeaningCodesParser () {
	}

	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {

		if (TagSchema.equals(qName)) {
			String schema = attributes.getValue("id");
			// A repeated schema id replaces the earlier maps instead of merging into them.
			meanings.put(schema, currM=new HashMap<String,String>());
			abbrevs.put(schema, currA=new HashMap<String,String>());
		}
		if (TagCode.equals(qName)) {
			String code = attributes.getValue("v");
			String abbr = attributes.getValue("a");
			currM.put(code, attributes.getValue("m"));
			// The abbreviation is stored only when the a attribute is present, so currA can hold
			// fewer codes than currM.
			if (abbr != null) currA.put(code, abbr);
		}
	}	

	public void read (InputStream in,
			Map<String,Map<String,String>> meanings,
			Map<String,Map<String,String>> abbrevs) {

		this.meanings = meanings;
		this.abbrevs = abbrevs;

		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser saxParser = spf.newSAXParser();
			saxParser.parse( in, this );
		}
		catch (Exception spe) {
			spe.printStackTrace();
		}
	}
}
