/*
 * Singleton that parses the /cids.xml resource once, when the class initializes, into a map from
 * group id to ContextGroup. getGroup returns null for an unknown id, and toString lists the ids in
 * sorted order.
 */
package com.dalvelia.sr.builder.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContextGroupFactory {
	protected static final ContextGroupFactory instance = new ContextGroupFactory();
	public static ContextGroupFactory getInstance() { return instance; }
	
	protected Map<String, ContextGroup> groups = new HashMap<String, ContextGroup>();
	
	protected ContextGroupFactory() {
		// The parser prints any failure and returns, so the map may end up partly filled or empty.
		new ContextGroupParser().read(ContextGroupFactory.class.getResourceAsStream("/cids.xml"), groups);
	}
	
	public ContextGroup getGroup(String cid) {
		return groups.get(cid);
	}
	
	@Override
	public String toString() {
		List<String> keys = new ArrayList<String>(groups.size());
		keys.addAll(groups.keySet());
		Collections.sort(keys);
		
		StringBuilder buf = new StringBuilder();
		for(int i=0; i<keys.size(); i++)
			buf.append(keys.get(i) + "\n");
		return buf.toString();
	}
}
