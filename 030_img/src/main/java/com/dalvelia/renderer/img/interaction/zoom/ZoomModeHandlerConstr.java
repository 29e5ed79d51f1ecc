/*
 * Factory for the zoom-mode handler, marked with the "event" action type.
 */
package com.dalvelia.renderer.img.interaction.zoom;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;

public class ZoomModeHandlerConstr extends InteractionHandlerConstr {

    public IInteractionHandler createInteractionHandler(IDownstream ren) {
        // Renderers without a trafo stack get no handler.
        if (!(ren instanceof ITrafoStackProvider)) {
            return null;
        }
        return new ZoomModeHandler((ITrafoStackProvider) ren,
                        ren.getChannel(), 
                        ren.getDisplaySetNr());
    }

    @Override
    public String getActionType() {
        return "event";
    }
}
