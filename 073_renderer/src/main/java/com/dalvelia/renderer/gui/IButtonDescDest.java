package com.dalvelia.renderer.gui;

/**
 * Where the events of an action go (or the url of a link action).
 */
public interface IButtonDescDest {

	public String getDestination(String sessionId, String chan, int dsNr);
}
