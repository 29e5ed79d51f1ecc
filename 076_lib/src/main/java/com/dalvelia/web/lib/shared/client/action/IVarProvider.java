package com.dalvelia.web.lib.shared.client.action;

/**
 * Supplies the values of the variables "[var:name]" in action texts.
 */
public interface IVarProvider {

	/**
	 * Null if the variable is unknown.
	 */
	public String resolve(String varName);
}
