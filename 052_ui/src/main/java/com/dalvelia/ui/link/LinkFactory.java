/*
 * Builds one shared table that maps link-group names to arrays of event ids. The constructor reads
 * the groups from the "com.dalvelia.ui.LinkProvider" extensions and turns each event name into its
 * id. It then adds a "DEFAULT" group made by joining seven named groups. Lookups by several names
 * return a new joined array, while a lookup by one name returns the stored array itself.
 */
package com.dalvelia.ui.link;

import com.dalvelia.event.EventManager;
import com.dalvelia.osgi.OSGIFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class LinkFactory {

	private final static LinkFactory instance = new LinkFactory();
	
	
	public static LinkFactory getInstance() {
		return instance;
	}
	
	
	protected Map<String, int[]> linkGroups;
	protected int[] linkDefault;
	
	
	protected LinkFactory() {
		
		Map<String, List<String>> cfg = OSGIFactory.createExtensionsMap("com.dalvelia.ui.LinkProvider", new LinkOSGIHandler());
		
		linkGroups = new HashMap<String, int[]>();
		Iterator<Entry<String, List<String>>> itr = cfg.entrySet().iterator();
		
		while (itr.hasNext()) {
			Entry<String, List<String>> e = itr.next();
			String type = e.getKey();
			List<String> events = e.getValue();
			int[] eIds = new int[events.size()];
			for (int i=0; i < events.size(); i++) eIds[i] = EventManager.getEventId(events.get(i));
			linkGroups.put(type, eIds);
		}
		
		// This runs while linkDefault is still null and before "DEFAULT" is in the map, so only
		// groups loaded from the extensions can contribute.
		linkDefault = compose(new String[]{
			"ZOOM", "ROTATION_O", "RESET", "WINDOWING", "PRESETS", "CINE", "MPR"	
		});
		linkGroups.put("DEFAULT", linkDefault);
	}
	
	
	protected int[] compose(String[] groups) {
		
		// A null list falls back to the DEFAULT array itself, not a copy.
		if (groups == null) return linkDefault;
		
		// The first pass sizes the result and the second copies it, both skipping unknown names;
		// e.g. ["A","X","B"] with A of 2 ids, X unknown and B of 3 ids gives 5 ids in A-then-B
		// order.
		int size = 0;
		for (int i=0; i < groups.length; i++) {
			int[] group = linkGroups.get(groups[i]); 
			if (group != null) size += group.length;
		}
		
		int[] comp = new int[size];
		
		int pos = 0;
		for (int i=0; i < groups.length; i++) {
			int[] group = linkGroups.get(groups[i]); 
			if (group != null) for (int j=0; j < group.length; j++) {
				comp[pos++] = group[j];
			}
		}
		
		return comp;
	}
	
	
	public int[] findLinkedEvents(String[] groups) {
		return compose(groups);
	}
	
	public int[] findLinkedEvents(String group) {
		// Gives null for a name not in the map.
		return linkGroups.get(group);
	}
	
}
