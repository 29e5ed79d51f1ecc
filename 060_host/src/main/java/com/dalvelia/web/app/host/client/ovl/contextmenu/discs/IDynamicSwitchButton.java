/*
 * Lets a switch button report whether it is currently available.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.discs;

public interface IDynamicSwitchButton {
	public boolean isAvailable();
}
