package com.dalvelia.web.app.uploader.client.upload;

/**
 * Interface for marking buttons (or other control) that can be enabled/disabled.
 */
public interface IEnableable extends com.dalvelia.web.lib.files.client.IEnableable
{
	/**
	 * Callers may call this repeatedly with the same value.
	 */
	public void setEnabled(boolean enabled);
}
