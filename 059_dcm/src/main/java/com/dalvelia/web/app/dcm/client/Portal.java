/*
 * GWT entry point for the query portal. It hands the shared message texts to CommonApp, points the
 * DisplayHost singleton at the host and port from the query string and initialises the QueryPortal
 * singleton. A timer then validates the host 50 ms later. Errors are written to the console log
 * rather than shown in an alert.
 */
package com.dalvelia.web.app.dcm.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.dcm.client.portal.QueryPortal;
import com.dalvelia.web.app.dcm.client.query.display.DisplayHost;
import com.dalvelia.web.lib.portal.client.CommonApp;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

import java.util.logging.Level;

public class Portal implements EntryPoint
{
	
	//******************************* static section**************************
	/** \brief Title, labels, fonts, colors, tooltips ; translatable */
	public static final PortalMsg Msg = GWT.create( PortalMsg.class );
	
	// ****************************METHODS*************************************
	/**
	 * Entry point.
	 */
	public void onModuleLoad()
	{
	    // Runs outside the try, so a failure here escapes the console logging in the catch below.
	    CommonApp.init( Msg, Msg, Msg );
		
	    try 
		{
			String param = Window.Location.getQueryString();
			
			// set and validate host
			String[] hostPort = ServletUtils.parseHostPort( param );
			// parseHostPort must return at least two elements, with the host at index 0 and the
			// port at index 1.
			DisplayHost.getInstance()
				.setHostPort( Window.Location.getProtocol(), 
						hostPort[ 0 ], hostPort[ 1 ]);

			QueryPortal.getInstance().init();
		    
		    Timer t = new Timer()
		    {
				@Override
				public void run()
				{
					// check host
					DisplayHost.getInstance().validate();
				}
		    };

			// delayed host validation
		    t.schedule( 50 );
		}
		catch ( Throwable th )
		{
			ConsoleLog.log( Level.SEVERE,  
					"Query Portal: " +th.toString()
					+ " / " +th.getMessage(), th );
		}
	}
}
