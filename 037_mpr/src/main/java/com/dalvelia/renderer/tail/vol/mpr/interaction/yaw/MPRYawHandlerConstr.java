/*
 * Factory for the yaw handler; the downstream must implement ITrafoStackProvider, or the cast
 * throws ClassCastException.
 */
package com.dalvelia.renderer.tail.vol.mpr.interaction.yaw;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;

public class MPRYawHandlerConstr extends InteractionHandlerConstr {
	
	public IInteractionHandler createInteractionHandler(IDownstream downstream) {
		return new MPRYawHandler((ITrafoStackProvider)downstream);
	}

}
