package com.dalvelia.web.app.host.client.ovl.contextmenu.action;

import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuOverlay;
import com.dalvelia.web.lib.shared.client.action.IAction;
import com.dalvelia.web.lib.shared.client.action.IPropertyListener;

/**
 * Represents an action that switches the disc in use.
 */
public class SwitchDiscAction implements IAction {

	// Fields -----------------------------------------------------------------

	/** The name of the disc to switch to. */
	protected String target;

	/** The menu this button is located in. */
	protected ContextMenuOverlay contextMenu;

	// Initialization ---------------------------------------------------------

	/**
	 * Sets the basic fields of the button.
	 * @param target The name of the disc to switch to.
	 * @param panel The menu this button is located in.
	 */
	public SwitchDiscAction(String target, ContextMenuOverlay panel) {
		this.target = target;
		this.contextMenu = panel;
	}

	// IAction methods --------------------------------------------------------

	/**
	 * Performs a normal button press.
	 * @param x The X coordinate on the image the mouse release started.
	 * @param y The Y coordinate on the image the mouse release started. 
	 * @param id The ID of the rendition in context.
	 * @param button The mouse button to use.
	 * @return false
	 */
	@Override
	public boolean single(int x, int y, int id, int button) {
		// A press on any mouse button switches the menu to the target disc; coordinates, rendition
		// ID and button are ignored.
		contextMenu.activate(target);
		return false;
	}

	/**
	 * Does nothing.
	 * @param x The current X coordinate of the mouse/finger.
	 * @param y The current Y coordinate of the mouse/finger.
	 * @param xStart The X coordinate of the menu for the start position.
	 * @param yStart The Y coordinate of the menu for the start position.
	 * @param xCenter The X coordinate of the center of the menu.
	 * @param yCenter The Y coordinate of the center of the menu.
	 */
	@Override
	public void start(int x, int y, int xStart, int yStart, 
			int xCenter, int yCenter) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void drag(int x, int y) {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void end() {
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void scroll(int x, int y, int z, int xPos, int yPos) {
	}

	/**
	 * The menu is kept visible while the button is pressed.
	 * @return false
	 */
	@Override
	public boolean hideMenu() {
		// Returning false keeps the context menu on screen during the press, which the switch
		// relies on to show the new disc.
		return false;
	}

	/**
	 * Are borders shown on button templates
	 * @return true
	 */
	public boolean getBorders() {
		return true;
	}

	/**
	 * Obtains the property listeners associated with the action.
	 * @return null
	 */
	@Override
	public IPropertyListener getPropertyListener() {
		// Returning null lets the button factory build its property listener from the button
		// description alone.
		return null;
	}

}
