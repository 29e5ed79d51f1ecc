package com.dalvelia.renderer.gui;

/**
 * The text a button sends with its events.
 */
public interface IButtonDescPayload {

	public String getPayload(int dsNr, String rendererId);
}
