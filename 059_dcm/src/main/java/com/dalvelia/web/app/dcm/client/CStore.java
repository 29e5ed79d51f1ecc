/*
 * GWT entry point for the upload page. It reads the study id and the target aet, host and port
 * from the page query string, hands them to a CStorePanel, opens PgUpload as the first page and
 * places the panel at the top left of the "cstore-content" element. Any failure is shown to the
 * user in an alert.
 */
package com.dalvelia.web.app.dcm.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.dalvelia.web.app.dcm.client.cstore.CStorePanel;
import com.dalvelia.web.app.dcm.client.cstore.upl.PgUpload;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

public class CStore implements EntryPoint
{
	public static final CStoreMsgWrapper Msg = new CStoreMsgWrapper();
			

	// ****************************ATTRIBUTES/PROPERTIES***********************
	protected CStorePanel stoPanel  = new CStorePanel();
	
	// ****************************METHODS*************************************
	/**
	 * Entry point.
	 */
	public void onModuleLoad()
	{
		try
		{
			String param = Window.Location.getQueryString();

			String sId = ServletUtils.parseCommand( param, "id=" ); 
			if ( sId == null ) 
			{
				// Falls back to the "sId=" parameter only when "id=" gave null.
				sId = ServletUtils.parseCommand( param, "sId=" );
			} 
			String aet = ServletUtils.parseCommand( param, "aet=" ); 
			String host = ServletUtils.parseCommand( param, "host=" ); 
			String port = ServletUtils.parseCommand( param, "port=" ); 

			// set upload study id
			stoPanel.codeSource.setCode( sId );

			// setup target host to select before store
			stoPanel.setTarget( aet, host, port );

			// set 1st page
			stoPanel.setPage( new PgUpload( stoPanel ));

			// If the page lacks this element the add fails, and the catch below reports it as an
			// alert.
			RootPanel.get( "cstore-content" ).add( stoPanel, 0, 0 );

			Window.enableScrolling( true );

		} 
		catch ( Throwable th )
		{
			Window.alert( "CStore: " +th.getMessage() );
		}
	}
}
