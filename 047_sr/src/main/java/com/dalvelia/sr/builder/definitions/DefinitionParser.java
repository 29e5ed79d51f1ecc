package com.dalvelia.sr.builder.definitions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The DefinitionParser reads an XML file defining the TID templates and produces
 * a tree of Definition objects from the XML file.
 * 
 * This code uses a SAX parser and places each opened tag below the Definition
 * object that is currently open one level above it.
 */
public class DefinitionParser extends DefaultHandler {
	protected static final String TagTid = "tid";
	protected static final String TagCode = "code";
	protected static final String TagCont = "cont";
	protected static final String TagNumb = "num";
	
	protected static final String Id = "id";
	protected static final String Schema = "s";
	protected static final String Code = "c";
	protected static final String Relation = "r";
	
	// Collect all templates in a map, for retrieval by template ID
	protected Map<String, Definition> tids = new HashMap<String, Definition>();
	
	// The "stack" holds the currently open Definition object for each nesting depth.
	// An entry is overwritten when a new element opens at the same depth, and a new
	// element is added as a child of the entry one level above it.
    protected List<Definition> stack = new ArrayList<Definition>(5);

    //  Keep track of the position in stack above
	protected int stackPos = -1;
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		
		String id = attributes.getValue(Id);
		String rl = attributes.getValue(Relation);
		// The document element is read at stackPos -1 and, matching no known tag, only moves the
		// position to 0. Every direct child of it therefore becomes a template, whatever its tag
		// name.
		if(stackPos == 0) {
			// If there is no element at stackPos -> stack[stackPos] = new Tid()
			// otherwise possibly from a previous template at the same depth in the 
			// sax tree, overwrite stack item at stackPos with a new Tid.
			Definition ele = new DefTid(id, rl);
			if(stack.size() <= stackPos)
				stack.add(ele);
			else
				stack.set(stackPos, ele);
			
			// A later template with the same id replaces the earlier one.
			tids.put(id, ele);
			stackPos++;
			return;
		}
		
		
		// For elements at levels other than the template level, we set the appropriate object
		// type and set the object at stackPos.
		// If this is the first time an element was encountered at this level add to stack
		// otherwise overwrite stack item at current stackPos.
		Definition ele = null;
		// For code and num, the id is used when present; otherwise "s^c" is built from the schema
		// and code attributes.
		if(qName.equals(TagTid))
			ele = new DefRef(id, rl);
		else if(qName.equals(TagCode))
			ele = (id != null)?new DefCode(id, rl):new DefCode(attributes.getValue(Schema), attributes.getValue(Code), rl);
		else if(qName.equals(TagCont))
			ele = new DefContainer(id, rl);
		else if(qName.equals(TagNumb))
			ele = (id!=null)?new DefNum(id, rl):new DefNum(attributes.getValue(Schema), attributes.getValue(Code), rl);
		
		// An unknown tag adds no definition but still moves one level deeper.
		if(ele != null) {
			if(stack.size() <= stackPos)
				stack.add(ele);
			else
				stack.set(stackPos, ele);

			// If a new definition object was found, add it to the parent according to the index one above stackPos.
			stack.get(stackPos-1).addChild(ele);
		}
		// Every element increments the position and endElement decrements it, so the position
		// follows the XML nesting depth.
		stackPos++;
	}
	
	/**
	 * Text content is ignored; all data comes from attributes.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		stackPos--;
	}
	
	public Map<String, Definition> read(InputStream in) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.newSAXParser().parse(in, this);
		} catch (Exception spe) {
			spe.printStackTrace();
		}
		
		// The map is returned even after a parse error and then holds only the templates read
		// before the failure. The parser keeps its state, so each read needs a new instance.
		return tids;
	}
}
