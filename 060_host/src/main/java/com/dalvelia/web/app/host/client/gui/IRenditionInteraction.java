/*
 * Lets an interaction attach itself to a display, given the rendition info, the local user
 * interaction and its JSON interaction properties.
 */
package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.host.client.gui.display.GeneralDisplay;
import com.dalvelia.web.app.host.client.ui.LocalUserInteraction;

/**
 * Implementor is register within the interaction handler.
 */
public interface IRenditionInteraction {

	public void register( GeneralDisplay generalDisplay, RenditionInfo renditionInfo, LocalUserInteraction userInteraction, JSONObject interactionProps );
	
}
