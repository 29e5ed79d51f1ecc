/*
 * Stores the codes of one context group in two forms. A per-schema set serves membership tests,
 * and a list of "schema^code" strings in insertion order serves printing. add is package-private,
 * so only code in this package fills a group. A duplicate add keeps one set entry but appends a
 * second list line.
 */
package com.dalvelia.sr.builder.context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContextGroup {
	protected String id;
	protected String name;
	protected Map<String, Set<String>> codeLookup = new HashMap<String, Set<String>>();
	protected List<String> codeList = new LinkedList<String>();
	
	public ContextGroup(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
	void add(String schema, String code) {
		Set<String> schemaLookup = codeLookup.get(schema);
		if(schemaLookup == null) 
			codeLookup.put(schema, schemaLookup = new HashSet<String>());
		schemaLookup.add(code);
		// String.valueOf turns a null schema into the text "null" in the list, while the map keeps
		// it under a null key.
		codeList.add(new StringBuilder(String.valueOf(schema)).append("^").append(code).toString());
	}
	
	public boolean contains(String schema, String code) {
		Set<String> schemaLookup = codeLookup.get(schema);
		// An unknown schema answers false without any code lookup.
		if(schemaLookup == null)
			return false;
		return schemaLookup.contains(code);
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		
		buf.append(id);
		buf.append(" - ");
		buf.append(name);
		buf.append("\n");
		Iterator<String> codeItr = codeList.iterator();
		while(codeItr.hasNext()) {
			buf.append("  ");
			buf.append(codeItr.next());
			buf.append("\n");
		}
		return buf.toString();
	}
}
