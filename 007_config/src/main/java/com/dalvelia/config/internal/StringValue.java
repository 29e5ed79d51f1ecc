package com.dalvelia.config.internal;

import com.dalvelia.config.nodes.ICfgValue;

import org.json.JSONObject;

/**
 * Plain text value; the JSON form is the quoted text.
 */
public class StringValue implements ICfgValue {

	protected String value;

	public StringValue(String value) {
		this.value = value;
	}

	@Override
	public String getString() {
		return value;
	}

	@Override
	public String jsonValue() {
		return JSONObject.quote(value);
	}

	@Override
	public ICfgValue clone(String newValue) {
		return new StringValue(newValue);
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
