package com.dalvelia.ui;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.ui.pick.PickResult;

import java.util.List;
import java.util.Map;

public interface IGuiRoot {
	
	/**
	 * Extension point id used to look up the provider of the gui root.
	 */
	public final String ExtPt = "com.dalvelia.ui.GuiProvider";
	
	public String getHead ();

	// the root of the complete display workspace, this widget represents the whole ui
	public void setPresentationGroup (String chan, IWidget pg);
	public IWidget getPresentationGroup (String chan);

	public void updatePresentationGroup (String sessionId);
	public void updateRenderer (IRenderer ren);
	public void updateRenderer (String sessionId, int dsNr);

	/**
	 * Captures the presentation group of one session; the result map is returned to the caller as
	 * is.
	 */
	public Map<String,Object> screenCapture (String sessionId, Map<String,Object> info);

	public void prepareShutDown ();
	public void reconnectSession ();

	/**
	 * Coordinates are screen pixels inside the display set dsNr.
	 */
	public PickResult pickRenderer (String sessionId, int dsNr, int x, int y); // access ren by screen coordinates
	/**
	 * Fills renPaths with the paths of the renderers that are visible; the list is an output
	 * parameter.
	 */
	public void visibleRenderers (String sessionId, List<String> renPaths); // get set of visible renderers
	
	public void setFullscreenMode (String sessionId, int dsNr, int ibxNr);
	public void setContentSize (int x, int y);
}
