package com.dalvelia.web.slave.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.slave.client.internal.SlavePanel;

/**
 * Entry point classes define what to do when the application
 * is loaded into the client
 */

public class Slave implements EntryPoint {

	@Override
	public void onModuleLoad() {

		String queryString = Window.Location.getQueryString();

		// Optional "host=name:port" parameter; without it the page's own host and port are used.
		String host = parseParameter(queryString, "host=");
	
		String hostN, hostP;
		
		if(host == null){
			hostN = Window.Location.getHostName();
			hostP = Window.Location.getPort();
		} else {
			// Without a ':' the whole value is the host name and the port is left empty, as for
			// the default port.
			int sep = host.indexOf(':');
			hostN = sep < 0 ? host : host.substring(0, sep);
			hostP = sep < 0 ? "" : host.substring(sep+1);
		}
		
		SlavePanel sPanel = new SlavePanel(Window.Location.getProtocol()+"//"+hostN+":"+hostP);
		
		EventComm.registerSlaveHandler(sPanel);
		
		String eVAHost = hostN;
		String ePort   = hostP;
		String eCaller = "PERF_MASTER";
		
		EventManager.initialize(eCaller, null, eVAHost, ePort, null, false, false);

    	RootPanel.get("slaveContainer").add(sPanel);

    	// Registered as handler before attaching, so commands arriving after the attach are not
    	// missed; the payload is the current time in ms.
    	EventComm.sendSlaveAttachedEvent(""+System.currentTimeMillis(), sPanel);
		
    }
	
	/**
	 * Finds the first occurrence anywhere, so "host=" also matches inside e.g. "xhost=". Returns
	 * null if absent, empty string if the value is empty.
	 */
	public static String parseParameter(String queryString, String param){
	
		int startIdx = queryString.indexOf(param);
		
		if(startIdx < 0) return null;
		
		startIdx += param.length();
		
		int endIdx = queryString.indexOf('&', startIdx);

		if(endIdx < 0){
			endIdx = queryString.length();
		}
		
		return queryString.substring(startIdx, endIdx);
	}
	
}
