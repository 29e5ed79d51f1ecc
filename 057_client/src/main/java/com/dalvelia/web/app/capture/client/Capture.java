/*
 * Bootstraps the capture client page by reading its settings from the URL query string, checking
 * that the host parameter names the same server as the page and that style is a path, and then
 * linking the requested stylesheet. It then starts the remote event manager, stores the channel in
 * EventComm and wraps a CapturePanel in a PluginPanel under the "capture-content" element. Any
 * failure along the way is logged instead of building the panel.
 */
package com.dalvelia.web.app.capture.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.LinkElement;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.dalvelia.web.app.capture.client.internal.cap.CapturePanel;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.lib.shared.client.plg.PluginPanel;
import com.dalvelia.web.lib.shared.client.security.Security;

import java.util.logging.Level;

public class Capture implements EntryPoint
{
	/**
	 * GWT.create produces the generated message implementation once, and it is shared through this
	 * static field.
	 */
	public static final CaptureMsg Msg = GWT.create(CaptureMsg.class);

	// read the page url parameters and build the capture panel
	@Override
	public void onModuleLoad() 
	{
		try {
			String queryString = Window.Location.getQueryString();
			String sId = parseParameter( queryString, "sId=" );
            String jId = parseParameter( queryString, "jId=" );
			String wId = parseParameter( queryString, "wId=" );
			String host = parseParameter( queryString, "host=" );
			String style = parseParameter( queryString, "style=" );
			String type = parseParameter( queryString, "type=" );
			String mini = parseParameter( queryString, "mini=" );
			String chan = parseParameter( queryString, "ch=" );
			
            // Channel "0" is the default when no ch parameter is given.
            if ( chan == null ) chan = "0";
            
			String hostN , hostP;
			// The host parameter is required: if it is absent, host is null, this call throws, and
			// the catch block logs the failure. For example, "srv:8080" gives hostN "srv" and
			// hostP "8080", while "srv" gives hostP null.
			if ( host.indexOf( ':' ) < 0 )
			{
				hostN = host;
				hostP = null;
			}
			else {
				hostN = host.substring( 0, host.indexOf( ':' ) );
				hostP = host.substring( host.indexOf( ':' ) + 1 );
			}
			// only the server this page was loaded from is accepted
			if ( !hostN.equalsIgnoreCase( Window.Location.getHostName() )
					|| ( hostP != null && !hostP.matches( "[0-9]+" ) )
					|| ( style != null && !style.startsWith( "/" ) ) )
				throw new IllegalArgumentException( "host or style parameter does not match page host" );
			// For example, type "dark" becomes "&type=dark" and is appended to the stylesheet URL,
			// while a missing type adds nothing.
			if ( type == null ) type = "";
            else type = "&type=" + type;
			
            // load css stylesheet-file
			Document doc = Document.get();
			LinkElement cssLink = doc.createLinkElement();
			cssLink.setHref( Window.Location.getProtocol() + "//" + host + style + type );
			cssLink.setRel( "stylesheet" );
			cssLink.setType( "text/css" );
			doc.getBody().appendChild(cssLink);
			
            // initialize remote eventManager
		    EventManager.initialize( sId, jId, hostN, hostP, Security.getAuthParam() );

            // set channel from parameter
		    EventComm.setChannel( chan );
            
			// render and add capture panel
			CapturePanel cp = new CapturePanel( host, chan );
			// EventComm.setChannel has already run, so the channel is in place before the panel is
			// built.
			PluginPanel cpPanel = new PluginPanel( Msg.Title(), wId, mini );
			cpPanel.setContent( cp );
		    cpPanel.setMinimizeHandler( cp.getMinimizeHandler() );
			RootPanel.get( "capture-content" ).add( cpPanel );
			
			Window.enableScrolling(false);
		}
		catch ( Throwable th )
		{
	    	// Validation errors end up here as well, and in that case nothing is added to the
	    	// page.
	    	ConsoleLog.log( Level.SEVERE, "Capture: " + th.toString() + " / " + th.getMessage(), th );
		}
	}

	// parse one parameter value from the query string given by the page url
	protected String parseParameter( String queryString, String param )
	{
		// getQueryString keeps the leading "?". For "?sId=5&host=srv:8080" and "host=", the value
		// runs from just after the "=" to the next "&" or to the end, which gives "srv:8080".
		int startIdx = queryString.indexOf( param );
		if ( startIdx < 0 ) return null;
		
		startIdx = startIdx + param.length();
		int endIdx = queryString.indexOf( '&', startIdx );
		if ( endIdx < 0 ) endIdx = queryString.length();
		
		return queryString.substring( startIdx, endIdx );
	}
}
