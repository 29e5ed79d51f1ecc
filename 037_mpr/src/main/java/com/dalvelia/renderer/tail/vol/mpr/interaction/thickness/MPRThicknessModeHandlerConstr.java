package com.dalvelia.renderer.tail.vol.mpr.interaction.thickness;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.state.IRendererStateProvider;

/**
 * Indicates that MPRThickness handlers with payloads of the ThicknessModeHandlerConstr type
 * should listen to events coming from the channel events.
 *  
 *
 */

public class MPRThicknessModeHandlerConstr extends InteractionHandlerConstr {

    public MPRThicknessModeHandlerConstr() { }

    @Override
    public IInteractionHandler createInteractionHandler(IDownstream ren) {
		// Uses the same thickness handler, but is reached through plain channel events, so mode
		// payloads go to handleSingle.
		return new MPRThicknessHandler((IRendererStateProvider) ren);
    }
    
	@Override
	public String getActionType() {
		// Registers as an "event" action rather than a pointer action.
		return "event";
	}
}
