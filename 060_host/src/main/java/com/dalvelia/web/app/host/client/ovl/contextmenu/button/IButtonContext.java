/*
 * Gives a button what it needs from the panel around it: the interaction controller, the renderer
 * widgets, the panel's size and position, panel visibility, hiding of the overlay and rendition
 * information.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.button;

public interface IButtonContext {
	public com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController getIAController();
	public com.google.gwt.user.client.ui.Widget getRendererTile();
	public com.google.gwt.user.client.ui.Widget getRenderer();
	public com.google.gwt.user.client.ui.Widget getWidget();
	public int getPanelWidth();
	public int getPanelHeight();
	public void setPanelVisible(boolean visible);
	public int getXPos();
	public int getYPos();
	public void hideOverlay();
	public com.dalvelia.web.app.host.client.gui.RenditionInfo getRenId();
}
