/*
 * Pairs a preset id with the preview payload sent for it.
 */
package com.dalvelia.renderer.tf.internal.cache;

import org.json.JSONObject;

public class PreviewInfo {
	public String pn;
	public JSONObject info;

	public PreviewInfo(String pn, JSONObject info) {
		this.pn = pn;
		this.info = info;
	}
}
