package com.dalvelia.web.app.perpedes.client.portal;

/**
 * UI parts which can be disabled programmatically
 */
public interface IDisableableUi {
	/**
	 * false hides or clears the part, true makes it usable again.
	 */
	public void setEnabled(boolean enabled);
}
