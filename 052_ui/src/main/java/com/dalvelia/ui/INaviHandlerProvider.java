/*
 * Contract for any object that can hand out a NavigationHandler.
 */
package com.dalvelia.ui;

import com.dalvelia.ui.navi.NavigationHandler;

public interface INaviHandlerProvider {
	
	public NavigationHandler getNaviHandler();

}
