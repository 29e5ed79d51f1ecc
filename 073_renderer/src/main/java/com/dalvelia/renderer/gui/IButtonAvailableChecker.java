package com.dalvelia.renderer.gui;

import com.dalvelia.renderer.ContextMenuInfo;

/**
 * Decides whether a button is offered for the display set of a context menu.
 */
public interface IButtonAvailableChecker {

	public boolean isAvailable(ContextMenuInfo menInfo);
}
