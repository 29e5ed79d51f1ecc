package com.dalvelia.web.lib.files.client;

/**
 * A button or other control that can be enabled and disabled.
 */
public interface IEnableable {

	/**
	 * Callers may call this repeatedly with the same value.
	 */
	public void setEnabled(boolean enabled);
}
