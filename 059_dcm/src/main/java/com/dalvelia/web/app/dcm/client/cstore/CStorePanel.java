package com.dalvelia.web.app.dcm.client.cstore;

import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.lib.files.client.ISessionSource;

public class CStorePanel extends AbsolutePanel
{
	protected int width = 0, height=0;
	protected Page currentPage = null;
	
	// cstore specific members.
	// ----------------------------------
	
	// this is the single point to define where we get the code from. 
	public ISessionSource codeSource = new SessionIDProvider();
	public String
			aet,
			host,
			port;
	
	/**
	 * the state of the server.
	 */
	public ServerState serverState = new ServerState();
	
	/**
	 * responsible for storing the target parameters. 
	 */
	public void setTarget( String aet, String host, String port )
	{
		this.aet = aet;
		this.host = host;
		this.port = port;
	}
	
	// ----------------------------------
	
	public CStorePanel()
	{
		setStylePrimaryName("main-frame");
	}

	/**
	 * The panel shows exactly one page: the old page is removed before the new one is placed at
	 * the top left corner.
	 */
	public void setPage(Page page)
	{
		clear();
		add(page, 0,0);
		currentPage = page;
		String token = page.getHistoryToken();
		// Pages that return null are not recorded in the browser history; the false argument adds
		// the token without firing a history change event.
		if(token != null)
		{
			History.newItem(token, false);
		}
	}
}
