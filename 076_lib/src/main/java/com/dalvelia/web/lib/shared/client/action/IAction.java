package com.dalvelia.web.lib.shared.client.action;

/**
 * What a button, a disc or a mouse button does: a single click, a drag (start, drag, end) or a
 * scroll.
 */
public interface IAction {

	/**
	 * @return true if the menu is to be closed afterwards
	 */
	public boolean single(int x, int y, int ibxNr, int button);

	public void start(int x, int y, int xStart, int yStart, int xCenter, int yCenter);

	public void drag(int x, int y);

	public void end();

	public void scroll(int sx, int sy, int sz, int x, int y);

	/**
	 * @return true if the menu is hidden while the action runs
	 */
	public boolean hideMenu();

	/**
	 * @return true if the button of the action shows borders while it is pressed
	 */
	public boolean getBorders();

	/**
	 * Null if the action follows no property.
	 */
	public IPropertyListener getPropertyListener();
}
