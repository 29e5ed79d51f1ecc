package com.dalvelia.maintenance.internal.client.dev;

import org.json.JSONObject;

/**
 * Holds the devices installed at a client.
 * 
 */
public class DevInfo {

	/**
	 * Keys are device names; each value is an empty object when read from the device info file.
	 */
	public JSONObject devicesInstalled = new JSONObject();
	
	public DevInfo() {
	}
	
	public DevInfo(JSONObject params) {
		this.devicesInstalled = params;
	}
}
