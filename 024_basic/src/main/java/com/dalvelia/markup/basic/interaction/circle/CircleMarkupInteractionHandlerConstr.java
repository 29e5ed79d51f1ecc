/*
 * Builds a circle markup interaction handler for a downstream renderer, passing its display set
 * number and its trafo-stack.
 */
package com.dalvelia.markup.basic.interaction.circle;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;

/**
 * circle markup interaction handler constructor
 */

public class CircleMarkupInteractionHandlerConstr extends InteractionHandlerConstr {

    @Override
    public IInteractionHandler createInteractionHandler(IDownstream ren) {
    	// Requires ren to implement ITrafoStackProvider; otherwise the cast throws
    	// ClassCastException.
    	return new CircleMarkupInteractionHandler(ren.getDisplaySetNr(), ((ITrafoStackProvider)ren).getTrafoStack());
    }

}
