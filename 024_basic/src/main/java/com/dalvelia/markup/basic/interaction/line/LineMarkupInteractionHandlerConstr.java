/*
 * Builds a line markup interaction handler for a downstream renderer, passing its display set
 * number and its trafo-stack.
 */
package com.dalvelia.markup.basic.interaction.line;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;

/**
 * line markup interaction handler constructor
 */

public class LineMarkupInteractionHandlerConstr extends InteractionHandlerConstr {

    @Override
    public IInteractionHandler createInteractionHandler(IDownstream ren) {
        // Requires ren to implement ITrafoStackProvider; otherwise the cast throws
        // ClassCastException.
        return new LineMarkupInteractionHandler(ren.getDisplaySetNr(), ((ITrafoStackProvider)ren).getTrafoStack());
    }
}
