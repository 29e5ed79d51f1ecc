package com.dalvelia.web.app.dcm.client.cstore;

import com.google.gwt.user.client.ui.AbsolutePanel;

public class Page  extends AbsolutePanel implements IHistoryTokenProvider
{
	
	/**
	 * convenience method to simply create the back string for the upload / selection page. 
	 * @return the back string for the given id. if the id is non existent an empty sting is returned. 
	 */
	public static String createBackString( String sId )
	{
		// Null and empty ids both give "", so callers can append the result without checking it
		// first.
		if ( (sId != null) && ! sId.isEmpty() )
		{
			return new StringBuilder("&id=").append(sId).toString();
		}
		else
		{
			return "";
		}
		
	}

	
	public Page()
	{
		setStylePrimaryName("cstore-main");
	}

	public String getHistoryToken()
	{
		return null;
	}

}
