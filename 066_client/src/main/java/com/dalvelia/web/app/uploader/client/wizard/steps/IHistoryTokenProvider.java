package com.dalvelia.web.app.uploader.client.wizard.steps;

/**
 * Pages responsible for a history token
 *
 */
public interface IHistoryTokenProvider {
	/**
	 * Creates the history token the page is responsible for. 
	 * Context information must be able to be generated from the 
	 * history token without additional information.
	 * @return History token string
	 */
	public abstract String getHistoryToken();
}
