/*
 * Holds a numeric config value as unparsed text; every accessor, toString included, returns that
 * string unchanged.
 */
package com.dalvelia.config.internal;

import com.dalvelia.config.nodes.ICfgValue;

/**
 * Number values are stored as string
 */
public class NumberValue implements ICfgValue {

	protected String value;
	
	public NumberValue(String value) {
		this.value = value;
	}
	
	@Override
	public String getString() {
		return this.value;
	}

	@Override
	public String jsonValue() {
		return this.value;
	}

	@Override
	public ICfgValue clone(String newValue) {
		// Variable resolution replaces values through clone, so substituted text stays typed as a
		// number.
		return new NumberValue(newValue);
	}

	@Override
	public String getValue() {
		return this.value;
	}
	
	public String toString() {
  	return this.value;
  }
}
