/*
 * Map-based widget description whose "type" key holds the widget type; clone is HashMap's shallow
 * copy, typed as WidgetDescr.
 */
package com.dalvelia.ui;

import java.util.HashMap;

public class WidgetDescr extends HashMap<String,Object> implements Cloneable {
	
	public WidgetDescr (String type) {
		put("type", type);
	}
	
	public String getWidgetType () {
		return (String) get("type");
	}
	
	@Override
	public WidgetDescr clone() {
		return (WidgetDescr) super.clone();
	}

}
