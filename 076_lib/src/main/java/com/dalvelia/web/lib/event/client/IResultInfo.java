package com.dalvelia.web.lib.event.client;

import com.google.gwt.json.client.JSONValue;

/**
 * The results the server side handlers put for an event, by key.
 */
public interface IResultInfo {

	/**
	 * Null if no handler put a result under the key.
	 */
	public JSONValue get(String key);
}
