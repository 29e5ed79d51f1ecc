package com.dalvelia.web.app.series.client;

import com.google.gwt.json.client.JSONObject;

/**
 * Interface to notify a listener about events which can be emitted from within single plug-ins.
 */
public interface ISeriesAvailableHandler {

	/**
	 * Called when a new series information is available.
	 * @param all Series information handed out as a JSON object.
	 */
	public void notifySeriesAvailable(JSONObject all);
	
	/**
	 * Received a preview information.
	 * @param prev Series preview information handed out as a JSON object.
	 */
	public void notifyPreviewAvailable(JSONObject prev);

	/**
	 * Notifies about new series selections.
	 * @param ser Series information handed out as a JSON object.
	 */
	public void notifySeriesSelected(JSONObject ser);

}
