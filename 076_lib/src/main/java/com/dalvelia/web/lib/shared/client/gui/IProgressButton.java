package com.dalvelia.web.lib.shared.client.gui;

import com.google.gwt.user.client.ui.Widget;

/**
 * A button that can show the progress of what it started.
 */
public interface IProgressButton {

	/**
	 * Lays the progress widget over the button; null removes it.
	 */
	public void setProgress(Widget progress);
}
