/*
 * Cached previews of one shape, kept in the order they were first sent.
 */
package com.dalvelia.renderer.tf.internal.cache;

import java.util.ArrayList;

import org.json.JSONObject;

public class PreviewInfoList extends ArrayList<PreviewInfo> {
	public void add(String pn, JSONObject info) {
		super.add(new PreviewInfo(pn, info));
	}
}
