/*
 * One queryable field: the tag that keys hash values and presets, the label shown to users, and
 * its value kind.
 */
package com.dalvelia.web.app.dcm.client.query.params;

public class Param {
	
	public static enum Type {
		String,
		Date
	}

	public String tag;
	public String label;
	public Type type;
	
	/**
	 * 
	 * @param tag
	 * @param label
	 * @param type
	 */
	public Param(String tag, String label, Type type) {
		this.tag = tag;
		this.label = label;
		this.type = type;
	}
}
