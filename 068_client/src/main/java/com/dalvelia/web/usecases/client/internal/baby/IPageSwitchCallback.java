/*
 * Callback through which panels ask their container to switch pages.
 */
package com.dalvelia.web.usecases.client.internal.baby;

public interface IPageSwitchCallback {
	void switchTo(String panel);
}
