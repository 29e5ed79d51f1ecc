package com.dalvelia.renderer.img.interaction.navi;

import com.dalvelia.renderer.gui.IButtonDescPayload;

public class NavigationHandlerPayloadDesc implements IButtonDescPayload {

	/*
	 * return the payload that gets sent to the navigation handler
	 * @see com.dalvelia.renderer.gui.IButtonDescPayload#getPayload(int, java.lang.String)
	 */
	@Override
	public String getPayload(int dsNr, String rendererId) {
		// Fixed payload whatever the display set or renderer.
		return "sens=0.1";
	}

}
