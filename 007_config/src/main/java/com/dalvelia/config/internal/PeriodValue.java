/*
 * Holds a period config value as unparsed text; nothing is parsed here, and every accessor returns
 * the stored string as is.
 */
package com.dalvelia.config.internal;

import com.dalvelia.config.nodes.ICfgValue;

/**
 * Period values are stored as String
 */
public class PeriodValue implements ICfgValue {

	protected String value;
	
	public PeriodValue(String value) {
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
		// Keeps the period type when variable resolution swaps in resolved text through clone.
		return new PeriodValue(newValue);
	}

	@Override
	public String getValue() {
		return this.value;
	}
	
	public String toString() {
  	return this.value;
  }
}
