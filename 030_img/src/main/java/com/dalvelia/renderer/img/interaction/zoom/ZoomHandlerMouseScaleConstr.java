/*
 * Factory for the mouse-scale zoom handler, routed to the front of the channel's represent display
 * set.
 */
package com.dalvelia.renderer.img.interaction.zoom;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;

public class ZoomHandlerMouseScaleConstr extends InteractionHandlerConstr {

    @Override
    public IInteractionHandler createInteractionHandler(IDownstream ren) {
        // Renderers without a trafo stack get no handler.
        if (!(ren instanceof ITrafoStackProvider)){
            return null;
        }
        return new ZoomHandlerMouseScale((ITrafoStackProvider) ren, ren.getChannel(), ren.getDisplaySetNr());
    }
    
    @Override
    public String getDestination(String sessionId, String chan, int dsId) {
        return "ch." + chan + ".represent.ds." + dsId + ".front";
    }

}
