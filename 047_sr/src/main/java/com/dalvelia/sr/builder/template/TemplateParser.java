/*
 * A SAX handler that builds one TemplateDescr per template element, keyed by its id attribute.
 * Each def element adds a default code to the template opened most recently. read runs the parse
 * and returns the collected map.
 */
package com.dalvelia.sr.builder.template;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Czyta definicje szablonow
 *
 */
public class TemplateParser extends DefaultHandler {
	
	static protected final String TagTemplate = "template";
	static protected final String TagDefault = "def";
	
	protected Map<String,TemplateFactory.TemplateDescr> availableTemplates = new HashMap<String,TemplateFactory.TemplateDescr>();
	
	/**
	 * Defaults map of the last template element. A def element before any template element would
	 * find it null.
	 */
	protected Map<String,String> curr;
	
	public TemplateParser () {
	}
	
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
	
		if (TagTemplate.equals(qName)) {
			String id = attributes.getValue("id");
			TemplateFactory.TemplateDescr tmpl = new TemplateFactory.TemplateDescr(id);
			// A repeated template id replaces the earlier descriptor.
			availableTemplates.put(id, tmpl);
			curr = tmpl.defaults;
		}
		else if (TagDefault.equals(qName)) {
			// The value is schema, caret, code, the key form that MeaningFactory splits on '^'.
			// For example, s=X and c=1 give "X^1", and a missing attribute becomes the text
			// "null".
			curr.put(attributes.getValue("id"), attributes.getValue("s")+"^"+attributes.getValue("c"));
		}
	}	
		
	public Map<String,TemplateFactory.TemplateDescr> read (InputStream in) {
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser saxParser = spf.newSAXParser();
			saxParser.parse( in, this );
		}
		catch (Exception spe) {
			// Errors are printed, and the templates parsed before the failure are still returned.
			spe.printStackTrace();
		}

		return availableTemplates;
	}
	
}
