package com.dalvelia.web.lib.shared.client.access;

import com.google.gwt.json.client.JSONObject;

/**
 * Gets what the image access found for a code: the viewer URL and the studies and series with
 * their previews.
 */
public interface IImageAccessCallback {

	public void onRenderingUrlAvailable(String url);

	/**
	 * @return true if all previews of the study are there
	 */
	public boolean addStudyItem(JSONObject sty);

	/**
	 * @return true if all previews of the series are there
	 */
	public boolean addSeriesItem(JSONObject ser);

	/**
	 * A study or series whose previews were made later.
	 */
	public void updateItems(JSONObject itm);
}
