/*
 * Factory that builds the screen-drag zoom handler; ren must be an ITrafoStackProvider, or the
 * cast throws.
 */
package com.dalvelia.renderer.img.interaction.zoom;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;

public class ZoomHandlerScreenDragConstr extends InteractionHandlerConstr {

    public IInteractionHandler createInteractionHandler(IDownstream ren) {
        return new ZoomHandlerScreenDrag((ITrafoStackProvider) ren);
    }
}
