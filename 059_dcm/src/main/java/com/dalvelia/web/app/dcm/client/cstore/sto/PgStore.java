package com.dalvelia.web.app.dcm.client.cstore.sto;

import com.dalvelia.web.app.dcm.client.cstore.CStorePanel;
import com.dalvelia.web.app.dcm.client.cstore.Page;

/**
 * display the selected files
 */

public class PgStore extends Page
{
	public PgStore( CStorePanel sto )
	{
		// display the selection menu. 
		OptionSelection optSel = new OptionSelection(sto.serverState);
		// The options are stacked at fixed offsets of 50, 250 and 375 pixels from the top.
		add(optSel, 0, 50);
		
		// more upload
		OptionUploadMoreData optMore = new OptionUploadMoreData(sto);
		add(optMore,0, 250);
		
		// choose archive
		OptionArchive optStore = new OptionArchive( sto, optSel );
		add(optStore, 0, 375);
	}
}
