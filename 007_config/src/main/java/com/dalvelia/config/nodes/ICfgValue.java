package com.dalvelia.config.nodes;

/**
 * Basic interface for config values
 */
public interface ICfgValue extends ICfg {

	public String getString();

	public String jsonValue();

	/**
	 * Returns a value of the same kind holding newValue; the receiver is left unchanged.
	 */
	public ICfgValue clone(String newValue);

	public Object getValue();

}
