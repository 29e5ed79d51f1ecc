package com.dalvelia.web.master.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.master.client.internal.MasterPanel;

/**
 * Implements an entry point of the Master web app.
 * Note, that we are using the standard observer event communication support.
 * The entry point parses startup parameters (from GET parameters).
 * Then it sets up the event comm. Next it creates and installs a master panel.
 * Eventually, it notifies the observer that the master is attached.
 */
public class Master implements EntryPoint {
	
	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {
		
		// get startup parameters
		String query = Window.Location.getQueryString();
		// A plain substring match, so "sId=" also matches inside a longer name such as "xsId=".
		String sId = parseParameter(query, "sId=");
		String host = parseParameter(query, "host=");

		// adjust (to default)
		if (sId == null)
			sId = "PERF_MASTER";

		// login
		String hostN = null;
		String hostP = null;
		// Without a host parameter the page's own host and port are used; getPort() gives an empty
		// string on the default port.
		if (host == null) {
			hostN = Window.Location.getHostName();
			hostP = Window.Location.getPort();
		} else {
			// The host parameter may hold a ':' and a port; without one, the whole value is the
			// host name and the port is left empty, as for the default port.
			int sep = host.indexOf(':');
			hostN = sep < 0 ? host : host.substring(0, sep);
			hostP = sep < 0 ? "" : host.substring(sep + 1);
		}

		// build view panel
		MasterPanel mPanel = new MasterPanel();

		// setup event manager
		EventManager.initialize(sId, null, hostN, hostP, null);
		// The panel is registered before connect(), so the first slave list cannot arrive with no
		// handler to receive it.
		EventComm.registerPerformanceHandler(mPanel);
		
		// install
		RootPanel.get("masterContainer").add(mPanel);

		// connect
		EventComm.connect();
		
		// notify the observer that a master is attached
		EventComm.sendMasterAttachedEvent(sId);
	}

	/**
	 * This method parses a string query parameter value.
	 * 
	 * @param queryString
	 *            The params string.
	 * @param param
	 *            The parameter name to parse for.
	 * @return The string value of provided parameter name, null if none
	 *         provided.
	 */
	public static String parseParameter(String queryString, String param) {
		// Example: query "?sId=A&host=h:8080" with "host=" gives "h:8080"; the value runs to the
		// next '&' or to the end.
		int k = queryString.indexOf(param);
		if (k < 0)
			return null;
		k += param.length();
		int k1 = queryString.indexOf('&', k);
		if (k1 < 0)
			k1 = queryString.length();
		return queryString.substring(k, k1);
	}

}
