package com.dalvelia.renderer.tail.vol.mpr.interaction.thickness;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.state.IRendererStateProvider;

import org.json.JSONObject;

/**
 * Constructor class that builds the action used to react on the MPR thickness switch
 * UI elements.
 * 
 *
 */
public class MPRThicknessSwitchHandlerConstr extends InteractionHandlerConstr {

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		// Builds the same thickness handler as the other thickness action types.
		return new MPRThicknessHandler((IRendererStateProvider) ren);
	}
	
	@Override
	public JSONObject getDefaults(IDownstream ren) {
		JSONObject def = new JSONObject();
		// These defaults match the ones in MPRThicknessHandlerConstr and should be kept in step
		// with them.
		def.put("thV", 10);
		def.put("thM", "MIP"); //TODO: constants for MIP
		return def;
	}
	
	@Override
	public String getActionType() {
		// Registered under the "mprthickness" action type used by the switch buttons.
		return "mprthickness";
	}
	
	
}
