/*
 * Builds a thickness handler for a renderer that must implement IRendererStateProvider. It
 * registers the handler under the combined.mpr action type and supplies the defaults thV 10 and
 * thM MIP.
 */
package com.dalvelia.renderer.tail.vol.mpr.interaction.thickness;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.state.IRendererStateProvider;

import org.json.JSONObject;

/**
 * Constructor class that builds the MPR thickness interaction handler.
 * 
 *
 */
public class MPRThicknessHandlerConstr extends InteractionHandlerConstr {

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		return new MPRThicknessHandler((IRendererStateProvider) ren);
	}
	
	@Override
	public JSONObject getDefaults(IDownstream ren) {
		JSONObject def = new JSONObject();
		def.put("thV", 10);
		def.put("thM", "MIP"); //TODO: constants for MIP
		return def;
	}
	
	@Override
	public String getActionType() {
		return "combined.mpr";
	}
	
	
}
