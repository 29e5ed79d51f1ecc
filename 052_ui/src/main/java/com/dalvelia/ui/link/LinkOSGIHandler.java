/*
 * Turns one extension element into a LinkFactory map entry: the key is its "type" attribute and
 * the value lists the "id" of each "event" child, in child order.
 */
package com.dalvelia.ui.link;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;

import java.util.ArrayList;
import java.util.List;

public class LinkOSGIHandler implements IOSGIHandler<String, List<String>> {

	
	@Override
	public List<String> createRuntime(OSGIAccess access) {
		
		OSGIAccess[] sopclasses = access.getChildren("event");
		List<String> events = new ArrayList<String>(sopclasses.length);
		
		for (int i=0; i < sopclasses.length; i++) {
			events.add(sopclasses[i].getAttribute("id"));
		}
		
		return events;
	}

	@Override
	public String getKey(OSGIAccess access) {
		return access.getAttribute("type");
	}
	
}
