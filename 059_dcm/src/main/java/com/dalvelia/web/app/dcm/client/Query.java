/*
 * GWT entry point for the query page. It points the DisplayHost singleton at the host and port
 * from the query string, adds a QueryPanel to the "query-content" element and registers it for
 * window resize events. A timer then sizes the panel to the window and validates the host 50 ms
 * later. Errors are shown in an alert.
 */
package com.dalvelia.web.app.dcm.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.dcm.client.query.IResizeable;
import com.dalvelia.web.app.dcm.client.query.QueryPanel;
import com.dalvelia.web.app.dcm.client.query.display.DisplayHost;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

public class Query implements EntryPoint
{
	
	 
	// ****************************ATTRIBUTES/PROPERTIES***********************
	public static final QueryMsgWrapper Msg = new QueryMsgWrapper();
    
	// ****************************METHODS*************************************
	/**
	 * Entry point.
	 */
	public void onModuleLoad()
	{
	    try 
		{
			String param = Window.Location.getQueryString();

			// set and validate host
			String[] hostPort = ServletUtils.parseHostPort( param );
			DisplayHost.getInstance()
				.setHostPort( Window.Location.getProtocol(), 
						hostPort[ 0 ], hostPort[ 1 ]);
				
		    // Declared final so the timer's anonymous class can use it. The casts below need
		    // QueryPanel to implement both ResizeHandler and IResizeable; otherwise a
		    // ClassCastException reaches the alert.
		    final Widget cpPanel = new QueryPanel();
		    RootPanel.get( "query-content" ).add( cpPanel );
		    Window.addResizeHandler( (ResizeHandler)cpPanel );
		    Window.enableScrolling( true );

		    Timer t = new Timer()
		    {
				@Override
				public void run()
				{
				    ( (IResizeable)cpPanel ).onResize( Window.getClientWidth(), 
				    		Window.getClientHeight() );

					// check host
					DisplayHost.getInstance().validate();
				}
		    };

		    // delayed initial resize and host validation
		    t.schedule( 50 );
		}
		catch ( Throwable th )
		{
			Window.alert( "Query: " +th.getMessage() );
		}
	}
}
