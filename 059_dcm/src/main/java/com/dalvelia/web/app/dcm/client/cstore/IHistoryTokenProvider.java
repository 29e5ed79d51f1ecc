package com.dalvelia.web.app.dcm.client.cstore;

public interface IHistoryTokenProvider
{
	/**
	 * the existence of history token marks that this is the replaceable page. 
	 */
	public abstract String getHistoryToken();
}
