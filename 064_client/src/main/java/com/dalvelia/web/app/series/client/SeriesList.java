/*
 * Entry point that reads its settings from the page query string and checks the host and style
 * parameters against the page's own location. It then links the style sheet, initializes event
 * communication and mounts the series panel into the "series-content" element. EventComm gets its
 * ID and channel before the event manager is initialized. The panel is built, and registers as a
 * listener, before EventComm.connect, so it is already listening when events are delivered. Any
 * exception, including one from a missing host parameter, is logged and leaves nothing added to
 * the page.
 */
package com.dalvelia.web.app.series.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.LinkElement;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.dalvelia.web.app.series.client.internal.Host;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.lib.shared.client.plg.PluginPanel;
import com.dalvelia.web.lib.shared.client.security.Security;

import java.util.logging.Level;

/**
 * Main class which encapsulates the application. 
 * It builds the plug-in population itself.
 */
public class SeriesList implements EntryPoint {
	// PUBLIC CONFIG
	public final static SeriesMsg Msg = (SeriesMsg) GWT.create(SeriesMsg.class);
	// ========================================================================
 	
	@Override
	public void onModuleLoad() {		
		try {
			// read the parameters from the query string
			String queryString = Window.Location.getQueryString();
			String sId = parseParameter(queryString, "sId=");
			String jId = parseParameter(queryString, "jId=");
			String wId = parseParameter(queryString, "wId=");
	 		String host = parseParameter(queryString, "host=");
	 		String style = parseParameter(queryString, "style=");
	 		String mini = parseParameter(queryString, "mini=");
	 		String chan = parseParameter(queryString, "ch=");
	        	 		
	 		// If no ch parameter is given, the channel defaults to "0".
	 		if (chan == null)
	 			chan = "0";
	 		
			String hostN, hostP;
			// Splits host at the first colon. For example, "srv:8080" gives hostN "srv" and hostP
			// "8080", while "srv" gives hostP null. If host is absent it is null, and indexOf
			// throws, which the catch below logs.
			if (host.indexOf(':') < 0) {
				hostN = host;
				hostP = null;
			}
			else {
				hostN = host.substring(0, host.indexOf(':'));
				hostP = host.substring( host.indexOf(':')+1 );
			}
			// only the server this page was loaded from is accepted
			if (!hostN.equalsIgnoreCase(Window.Location.getHostName())
					|| (hostP != null && !hostP.matches("[0-9]+"))
					|| (style != null && !style.startsWith("/"))) {
				// Style must start with "/" because it is appended directly after the host URL to
				// form the sheet's address.
				throw new IllegalArgumentException("invalid host or style");
			}

	 		Host.setHostUrl( Window.Location.getProtocol() + "//" + host );
	 		
			// STYLE SHEET
			 		
			Document doc = Document.get();
			
			LinkElement cssLink = doc.createLinkElement();
			cssLink.setHref( Host.getHostUrl() + style );
		    cssLink.setRel("stylesheet");
		    cssLink.setType("text/css");
		    doc.getBody().appendChild(cssLink);		    
 			
		    // EVENT COMMUNICATION
		    EventComm.setID(sId);
 			EventComm.setChannel(chan);
			// The event manager receives the host name and port separately, whereas the host URL
			// keeps them together.
			EventManager.initialize(sId, jId, hostN, hostP, Security.getAuthParam());

			// Add panel and event handler
			
			PluginPanel tfPanel = new PluginPanel(Msg.Title(), wId, mini);
	 		tfPanel.setContent( new SeriesListPanel(sId) );
			EventComm.connect();
			
 			RootPanel.get("series-content").add(tfPanel);
 			Window.enableScrolling(false);
 			
		} catch (Throwable th) {
			ConsoleLog.log(Level.SEVERE, "SeriesList: " + th.toString() + " / " + th.getMessage(), th );
		}
	}
	
	/**
	 * Returns the text after the first occurrence of param up to the next '&' or the end of the
	 * string. For example, "?sId=7&ch=3" with "sId=" starts at index 5 and stops at the '&' at
	 * index 6, which gives "7". The result is null when param is absent and "" when the value is
	 * empty.
	 */
	protected String parseParameter(String queryString, String param) {
		int startIdx = queryString.indexOf(param);
		if (startIdx < 0)
			return null;
		startIdx += param.length();
		int endIdx = queryString.indexOf('&',  startIdx);
		if (endIdx < 0)
			endIdx = queryString.length();
		return queryString.substring(startIdx, endIdx);
	}
	
}
