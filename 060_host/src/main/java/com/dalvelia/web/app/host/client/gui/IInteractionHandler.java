package com.dalvelia.web.app.host.client.gui;

import com.google.gwt.json.client.JSONArray;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.ovl.IOverlay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ITopOverlayPlane;

import java.util.Map;

/**
 * Implementor is the receiver of the interaction.
 *
 */
public interface IInteractionHandler {

	/**
	 * Implementations receive mouse events and forward them to overlays of a display numbered by
	 * dsNr.
	 */
	public int getDsNr();

	public ITopOverlayPlane getTopOverlayPlane();

	/**
	 * Keyed by overlay id for the given display number.
	 */
	public Map<String, IOverlay> getOverlays( int dsNr );
	
	public void updateOverlays( final JSONArray overlays, final int dsNr, DelayedPainter delayedPainterCreator );

	public void updateProperties();

	public void checkOverlayMouseHover( int mouseX, int mouseY );
	
	/**
	 * Has no effect if the click occurred within the interaction overlay.
	 * 
	 * @param mouseX
	 * @param mouseY
	 * @param buttons
	 * @return if the interaction overlay is positioned over widgets
	 */
	public boolean checkOverlayMouseDown( int mouseX, int mouseY, int buttons );

	/**
	 * Has no effect if the click occurred within the interaction overlay.
	 * 
	 * @param mouseX
	 * @param mouseY
	 * @return if the interaction overlay is positioned over widgets
	 */
	public boolean checkOverlayMouseMove( int mouseX, int mouseY );

	/**
	 * Has no effect if the click occurred within the interaction overlay.
	 * 
	 * @param mouseX
	 * @param mouseY
	 * @param buttons
	 * @return if the interaction overlay is positioned over widgets
	 */
	public boolean checkOverlayMouseUp( int mouseX, int mouseY, int buttons );
	
}
