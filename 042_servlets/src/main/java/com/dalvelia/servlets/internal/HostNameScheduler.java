/*
 * Rewrites host names by putting one of a configured list of prefixes in front of them, handing
 * the prefixes out round robin. The singleton's constructor fetches the list once through a
 * synchronous queryConfig event to cfg.handler. getNextHost then keeps a host whose first label is
 * already a known prefix and otherwise adds the next prefix in turn.
 */
package com.dalvelia.servlets.internal;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

import java.util.List;

public class HostNameScheduler {

	protected static final int queryConfigEvent = EventManager.getEventId("queryConfig"); 
	
	/* singleton pattern */
	protected static final HostNameScheduler instance = new HostNameScheduler();
	public static HostNameScheduler getInstance() {
		return instance;
	}
	
	/* actual code of class */
	protected List<String[]> prefixes;
	protected int currIdx;
	
	public static class HostName {
		public String host, port;
		public HostName(String host, String port) { this.host = host; this.port = port; }
	}
	
	protected HostNameScheduler() {
		IEvent checkPlgExists = EventManager.getInstance().createEvent(queryConfigEvent);
		checkPlgExists.setPayload("host.prefixes.[pre]");
		checkPlgExists.setDestination(null, "cfg.handler");
		IResultInfo res = checkPlgExists.sendSync();
		// Each element is a string array whose first entry is the prefix. An empty list is treated
		// as no list, which makes getNextHost return null.
		prefixes = (List<String[]>)res.get("host.prefixes.[pre]");
		if(prefixes != null && prefixes.isEmpty())
			prefixes = null;
		// Starting at the last index makes the first rotation land on index 0.
		if(prefixes != null)
			currIdx = prefixes.size() - 1;
	}
	
	public HostName getNextHost(String base) {
		int colonIdx = base.indexOf(":");
		String host = (colonIdx == -1 ? base : base.substring(0, colonIdx));
		String port = (colonIdx == -1 ? null : base.substring(colonIdx + 1));
		// The port keeps the text after the first colon and stays null when there is no colon.
		if(prefixes != null) {
			// decide if we already have a prefix
			boolean prefixFound = false;
			int sep = host.indexOf(".");
			if(sep > 0) {
				String prefix = host.substring(0, sep);
				for(int i = 0; i < prefixes.size() && !prefixFound; ++i)
					if(prefixes.get(i)[0].equals(prefix))
						prefixFound = true;
			}
			if(prefixFound) {
				return new HostName(host, port);
			} else {
				// distribute over prefixes
				currIdx = (currIdx + 1) % prefixes.size();
				// Example: with prefixes a and b and base "host.local:8080", the first call gives
				// a.host.local with port 8080, the second b.host.local, and the third a again.
				// "a.host.local" itself comes back unchanged.
				return new HostName(prefixes.get(currIdx)[0] + "." + host, port);
			}
		} else
			return null;
	}
}
