/*
 * Access to a title label and a menu-availability switch.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

public interface IDecorator{
	public String getTitleLabel();
	public void setTitleLabel(String text);
	public void setMenuAvailable(boolean ok);
}
