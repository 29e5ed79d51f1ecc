package com.dalvelia.renderer.img.interaction.navi;

import com.dalvelia.renderer.gui.IButtonDescDest;

public class NavigationHandlerDestDesc implements IButtonDescDest {
	
	/*
	 * return the destination of the navigation UI of the given display set
	 * @see com.dalvelia.renderer.gui.IButtonDescDest#getDestination(java.lang.String, java.lang.String, int)
	 */
	
	@Override
	public String getDestination(String sessionId, String chan, int dsNr) {
		// For example, channel "A" and display set 2 give "ch.A.naviui.ds2".
		return "ch." + chan + ".naviui.ds" + dsNr;
	}

}
