/*
 * Chooses one JSON option by name for the target key. A null selection is replaced by fallback1.
 * If that name has no option, fallback2 is tried when it is set. The method returns the option's
 * JSON text, or null if neither name matches.
 */
package com.dalvelia.ui;

import java.util.Map;

import org.json.JSONObject;

public class Selector {
	
	protected String target;
	protected String fallback1;
	protected String fallback2;
	protected Map<String,JSONObject> options;
	
	public Selector (String target, String fallback1, String fallback2, Map<String,JSONObject> options) {
		this.target = target;
		this.fallback1 = fallback1;
		this.fallback2 = fallback2;
		this.options = options;
	}

	public String getKey () {
		return target;
	}
	
	public String getValue (String sel) {
		if (sel == null) sel = fallback1;
		JSONObject option = options.get(sel);
		// fallback2 is used only when the lookup fails, not when the selection is null.
		if (option == null && fallback2 != null) {
			option = options.get(fallback2);
		}
		if (option == null) {
			return null;
		}
		return option.toString();
	}

}
