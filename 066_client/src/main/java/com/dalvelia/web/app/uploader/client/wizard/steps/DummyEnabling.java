package com.dalvelia.web.app.uploader.client.wizard.steps;

import com.dalvelia.web.app.uploader.client.upload.IEnableable;

/**
 * Minimal item to get enabled after checks
 *
 */
public class DummyEnabling implements IEnableable {
	/**
	 * Enables or disables as required in this case nothing
	 * @param enabled Enabling state determined somewhere else
	 */
	public void setEnabled(boolean enabled) {
		// do nothing
	}
}
