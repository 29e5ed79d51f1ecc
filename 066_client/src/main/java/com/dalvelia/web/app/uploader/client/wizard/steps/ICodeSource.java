package com.dalvelia.web.app.uploader.client.wizard.steps;

/**
 * Encodes source of code
 *
 */
public interface ICodeSource {
	/**
	 * Retrieves given or created code
	 * @return Code
	 */
	public abstract String getCode();
	/**
	 * Set code for display or input
	 * @param code Code to be set
	 */
	public void setCode(String code);
}
