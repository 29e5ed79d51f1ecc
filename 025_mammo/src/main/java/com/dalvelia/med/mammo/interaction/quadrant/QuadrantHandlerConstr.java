/*
 * Creates a QuadrantHandler for renderers whose isRepresent() is true and returns null for all
 * others.
 */
package com.dalvelia.med.mammo.interaction.quadrant;

import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;

public class QuadrantHandlerConstr extends InteractionHandlerConstr {

    public IInteractionHandler createInteractionHandler(IDownstream ren) {
        if (!ren.isRepresent()) {
            return null;
        }

        return new QuadrantHandler(ren);
    }
}
