package com.dalvelia.web.app.ihe.client.monitor;

/**
 * Implemented by widgets that can be restored from browser history.
 */
public interface IHistoryTokenProvider {

	/**
	 * This returns the history token corresponding to this widget.
	 */
	public String getHistoryToken();

}
