/*
 * Shows one wizard page at a time and keeps it sized to the browser window. setWizardPage swaps
 * the child page, reapplies the stored size and records the page's history token. setSize, also
 * reached from onResize, stores the size and forwards it to pages that implement IResizeable.
 */
package com.dalvelia.web.app.uploader.client.wizard;

import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.uploader.client.wizard.steps.IHistoryTokenProvider;

public class WizardPanel extends AbsolutePanel implements ResizeHandler, IResizeable
{
	protected int width = 0;
	protected int height = 0;
	protected Widget currentPage = null;


	public WizardPanel()
	{
		super();
		setStylePrimaryName( "main-frame" );
	}
	
	
	public void setWizardPage( Widget page )
	{
		clear();
		add( page, 0, 0 );
		currentPage = page;
		setSize( width, height );
		
		if ( page instanceof IHistoryTokenProvider )
		{
			String token = ((IHistoryTokenProvider)page).getHistoryToken();
			// Passing false adds the token without firing a value-change event, so Wizard does not
			// rebuild the page that was just mounted.
			if ( token!=null )
				History.newItem( token, false );
		}
	}	
	
	
	@Override
	public void onResize( ResizeEvent event )
	{
		setSize( event.getWidth(), event.getHeight() );
	}
	
	
	@Override
	public void setSize( int width, int height )
	{
		this.width = width;
		this.height = height;
		super.setSize( width+"px", height+"px" );
		if ( currentPage instanceof IResizeable )
			((IResizeable)currentPage).setSize( width, height );
	}	
}
