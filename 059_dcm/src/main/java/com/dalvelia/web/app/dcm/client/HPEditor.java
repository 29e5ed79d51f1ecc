/*
 * GWT entry point that builds an HPEditorPanel and adds it to the page element "hp-content"; any
 * error during construction or attachment is shown in a browser alert.
 */
package com.dalvelia.web.app.dcm.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.dcm.client.hp.HPEditorPanel;

public class HPEditor implements EntryPoint
{
	/**
	 * Entry point.
	 */
	public void onModuleLoad()
	{
		try
		{
			Widget hpPanel = new HPEditorPanel( );
		    RootPanel.get( "hp-content" ).add( hpPanel );
		}
		catch ( Throwable th )
		{
			Window.alert( "HPEditor: " +th.getMessage() );
		}
	}
}
