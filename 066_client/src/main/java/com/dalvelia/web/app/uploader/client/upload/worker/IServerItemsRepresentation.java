/*
 * Receives one server series as JSON, to show or update.
 */
package com.dalvelia.web.app.uploader.client.upload.worker;

import com.google.gwt.json.client.JSONObject;

public interface IServerItemsRepresentation {
	public boolean updateValues(JSONObject ser);
}
