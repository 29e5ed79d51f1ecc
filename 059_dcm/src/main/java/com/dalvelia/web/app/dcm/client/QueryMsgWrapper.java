package com.dalvelia.web.app.dcm.client;

import com.google.gwt.core.client.GWT;

/**
 * Holds the translatable texts of the query page and looks them up by name.
 */
public class QueryMsgWrapper
{
	public static final QueryMsg Msg = GWT.create( QueryMsg.class );

	/**
	 * @return the text of the key, the key itself if there is none (e.g. a tag without label)
	 */
	public String getString( String key )
	{
		try
		{
			return Msg.getString( key );
		}
		catch ( Throwable t )
		{
			return key;
		}
	}
}
