/*
 * Builds a localizer handler for a renderer from its display set number, trafo-stack, channel and
 * represent flag.
 */
package com.dalvelia.markup.basic.interaction.localizer;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;

/**
 * localizer interaction handler constructor
 */

public class LocalizerHandlerConstr extends InteractionHandlerConstr {

    @Override
    public IInteractionHandler createInteractionHandler(IDownstream ren) {
        // Renderers that do not provide a trafo-stack get no handler: null is returned before the
        // cast could fail.
        if (!(ren instanceof ITrafoStackProvider)) {
            return null;
        }

        return new LocalizerHandler(ren.getDisplaySetNr(), ((ITrafoStackProvider) ren).getTrafoStack(), ren.getChannel(), ren.isRepresent());
    }

}
